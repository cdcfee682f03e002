/*
 * Draws the About screen as one vertically scrolling column: a header, an intro card whose inline
 * tags are turned into styles by renderMarkdown, a card of tappable rows, a status line and
 * version footer, plus a privacy-policy dialog. Four remembered state values (checking, msg,
 * privacy, privacyText) are written from row clicks and from coroutines launched in the screen's
 * scope. The screen redraws when they change. Two rows only invoke navigation callbacks supplied
 * by the caller. The other two fetch remote data and report the outcome through that state.
 * renderMarkdown walks the tag matches in order and uses tagStyle to map each tag name to a
 * SpanStyle.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import cn.garrivel.mts.BuildConfig
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.DownloadCenter
import cn.garrivel.mts.ui.ScreenHeader
import cn.garrivel.mts.ui.readRemoteVersion

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun AboutScreen(onBack: () -> Unit, onOpenSplashSettings: () -> Unit, onOpenSettings: () -> Unit) {
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }; var msg by remember { mutableStateOf<String?>(null) }
    // privacyText starts as the loading placeholder and is reset to it on every open, so a
    // reopened dialog never shows the previous fetch until the new one finishes.
    var privacy by remember { mutableStateOf(false) }; var privacyText by remember { mutableStateOf("加载中…") }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState())) {
        ScreenHeader("关于 App", onBack = onBack)
        Surface(Modifier.fillMaxWidth().padding(14.dp), RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
            // The literal uses only tag names that the TAG regex knows, so every tag becomes
            // styling and none is shown as text.
            Text("MTS\n\n<b>MTS</b> 是用于<sup><i>同步并引导您使用</i></sup><kbd>Minecraft TeaShop</kbd>内进行游玩相关<u>信息获取</u>的简易应用。\n\n- <mark>承诺</mark>：不上传任何敏感用户信息\n- <b>当前版本</b>：<code>v3.5</code>（versionCode <code>26</code>）\n- 新增<strong>画面显示效果</strong>滤镜、<em>水印</em>，以及<sub>自定义启动图</sub>\n- 自定义字体适配 <b>最新资料集</b>\n\n感谢您对我们社区的认可与支持 \uD83C\uDF89".renderMarkdown(), color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, lineHeight = 20.sp, modifier = Modifier.padding(16.dp))
        }
        Surface(Modifier.fillMaxWidth().padding(horizontal = 14.dp), RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
            Column {
                AboutRow("自定义启动图", Icons.Outlined.Image, onClick = onOpenSplashSettings)
                AboutRow("服务器地址", Icons.Outlined.Settings, onClick = onOpenSettings)
                // The dialog opens before the request starts. A thrown exception becomes an empty
                // string through runCatching, and ifBlank then swaps both that and a blank or
                // missing "content" field for the retry message.
                AboutRow("个人信息保护政策", Icons.Outlined.Article) { privacy = true; privacyText = "加载中…"; scope.launch { privacyText = runCatching { JSONObject(Api.get("/api/agreement/privacy")).optString("content") }.getOrDefault("").ifBlank { "暂时无法加载，请稍后重试" } } }
                AboutRow(if (checking) "正在检查更新…" else "检查更新", Icons.Outlined.Refresh) {
                    // checking is set before launching and cleared in finally, so repeated taps
                    // during a check start nothing new, and a failing read still re-enables the
                    // row. msg is cleared first so an old result does not linger.
                    if (!checking) { checking = true; msg = null; scope.launch {
                        try {
                            // 与启动时的更新门禁读同一个 /app/version.json
                            val remote = readRemoteVersion()
                            val name = remote.versionName
                            // Only a strictly higher remote versionCode starts a download. For
                            // example, a remote 27 against a local 26 downloads, while an equal or
                            // lower code shows the up-to-date message. remote.force changes only
                            // the wording, not the flow.
                            if (remote.versionCode > BuildConfig.VERSION_CODE) {
                                DownloadCenter.startUrl(ctx, -1000L, remote.url, "MTS-$name.apk")
                                msg = if (remote.force) "发现强制更新 $name，已开始下载，请到「我的下载记录」安装" else "发现新版本 $name，已开始下载，请到「我的下载记录」安装"
                            } else msg = "已是最新版本"
                        } catch (e: Throwable) { msg = "检查失败：${e.message}" } finally { checking = false }
                    } }
                }
            }
        }
        // This status line is absent while msg is null, which covers both the first display and a
        // check that is still running.
        msg?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.secondary, modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 10.dp)) }
        Spacer(Modifier.height(18.dp)); Text("版本 ${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()); Spacer(Modifier.height(6.dp)); Text("MTS 方块资料集 · 个人非商业项目", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp))
    }
    // The dialog body is capped at 380dp and scrolls on its own, so a long policy cannot push the
    // close button off screen.
    if (privacy) AlertDialog(onDismissRequest = { privacy = false }, confirmButton = { TextButton({ privacy = false }) { Text("关闭") } }, title = { Text("个人信息保护政策") }, text = { Text(privacyText, fontSize = 13.sp, lineHeight = 20.sp, modifier = Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) })
}

/**
 * The whole padded row is the click target. Both icons pass a null content description, so only
 * the label is read out.
 */
@Composable private fun AboutRow(label: String, icon: ImageVector, onClick: () -> Unit) { Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) { Icon(icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(12.dp)); Text(label, modifier = Modifier.weight(1f), fontSize = 14.sp); Icon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) } }

// 关于页文字里的少量 HTML 式标签（b strong i em u sup sub code kbd mark）转成样式，其余文字原样保留
private val TAG = Regex("<(/?)(b|strong|i|em|u|sup|sub|code|kbd|mark)>")

/**
 * Copies the text between matches verbatim and turns each opening tag into a pushed style. Each
 * closing tag pops the most recently pushed style whatever its name, so "</i>" after "<b>" ends
 * the bold. For example, "a<b>x</b>y" appends "a", pushes bold, appends "x", pops, then appends
 * "y", which leaves only "x" bold.
 */
internal fun String.renderMarkdown(): AnnotatedString = buildAnnotatedString {
    // last is the index just past the previous tag. open counts pushed styles, so a pop is never
    // issued on an empty stack.
    var last = 0; var open = 0
    for (m in TAG.findAll(this@renderMarkdown)) {
        // m.range.last is the index of '>', so for "<b>" at 0..2 the next copy starts at 3.
        append(this@renderMarkdown.substring(last, m.range.first)); last = m.range.last + 1
        if (m.groupValues[1].isEmpty()) { pushStyle(tagStyle(m.groupValues[2])); open++ }
        // 多余的结束标签直接丢掉
        else if (open > 0) { pop(); open-- }
    }
    // Appends whatever follows the final tag, or the whole string when there are no tags.
    append(this@renderMarkdown.substring(last))
}

/**
 * The regex admits only the listed names, so the else branch is reached only by "mark".
 */
private fun tagStyle(tag: String): SpanStyle = when (tag) {
    "b", "strong" -> SpanStyle(fontWeight = FontWeight.Bold)
    "i", "em" -> SpanStyle(fontStyle = FontStyle.Italic)
    "u" -> SpanStyle(textDecoration = TextDecoration.Underline)
    "sup" -> SpanStyle(baselineShift = BaselineShift.Superscript, fontSize = 0.75.em)
    "sub" -> SpanStyle(baselineShift = BaselineShift.Subscript, fontSize = 0.75.em)
    "code", "kbd" -> SpanStyle(fontFamily = FontFamily.Monospace, background = Color(0x1F7F8C99))
    else -> SpanStyle(background = Color(0x66FFD54F)) // mark
}
