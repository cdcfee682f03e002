/*
 * Opens a site page in a WebView under the shared header and carries the app's login cookie into
 * both the first load and the WebView's cookie store. The view is built once in the AndroidView
 * factory. Because of that, path and the cookie are read only when it is first created, not on
 * later recompositions.
 */
package cn.garrivel.mts.ui.screens

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.ui.ScreenHeader

/**
 * 站内网页：标题栏 + WebView 打开 `path`（相对站点地址），带上登录 Cookie。
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebScreen(path: String, title: String, onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        ScreenHeader(title, onBack = onBack)
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // 页面内跳转留在本 WebView 里
                    webViewClient = WebViewClient()
                    val url = Api.url(path)
                    // Api.cookieHeader is split on "; " into single name=value pairs, because
                    // setCookie takes one cookie per call. For "a=1; b=2", two calls are made for
                    // the same url.
                    val cookie = Api.cookieHeader()
                    // 同一 Cookie 也写进 CookieManager，页面自己的后续请求同样带上登录态
                    cookie?.split("; ")?.forEach { CookieManager.getInstance().setCookie(url, it) }
                    // With no cookie, the page loads without the extra header.
                    if (cookie != null) loadUrl(url, mapOf("Cookie" to cookie)) else loadUrl(url)
                }
            },
        )
    }
}
