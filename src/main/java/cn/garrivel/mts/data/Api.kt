package cn.garrivel.mts.data

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 站点 API 的唯一入口：地址（可在设置里改，跨启动保存）、Cookie 与 JSON 请求。
 * 网络读写都切到 IO 线程，调用方可以在主线程协程里直接 await。
 */
object Api {
    const val DEFAULT_BASE_URL = "https://default-site.example"

    private lateinit var prefs: SharedPreferences
    private lateinit var cookies: PersistentCookieJar
    private lateinit var client: OkHttpClient

    fun init(context: Context) {
        prefs = context.getSharedPreferences("api", Context.MODE_PRIVATE)
        cookies = PersistentCookieJar(prefs)
        client = OkHttpClient.Builder().cookieJar(cookies).build()
    }

    /** Written without a trailing slash, so paths starting with "/" can be appended as they are. */
    var baseUrl: String
        get() = prefs.getString("base_url", null) ?: DEFAULT_BASE_URL
        set(value) = prefs.edit().putString("base_url", value.trimEnd('/')).apply()

    // An absolute address (e.g. an image URL the site sent) is kept as it is.
    fun url(path: String): String = if (path.startsWith("http")) path else baseUrl + path

    fun httpClient(): OkHttpClient = client

    /** The site's cookies as one Cookie header, or null when there are none. */
    fun cookieHeader(): String? = cookies.loadForRequest(url("/").toHttpUrl())
        .joinToString("; ") { "${it.name}=${it.value}" }.ifEmpty { null }

    suspend fun get(path: String): String = send(Request.Builder().url(url(path)).build())

    suspend fun post(path: String, body: String = "{}"): String =
        send(Request.Builder().url(url(path)).post(body.toRequestBody(JSON)).build())

    suspend fun post(path: String, body: JSONObject): String = post(path, body.toString())

    suspend fun delete(path: String): String = send(Request.Builder().url(url(path)).delete().build())

    /** Unlike post, a non-2xx answer does not throw; the result carries it. */
    suspend fun postJson(path: String, map: Map<String, Any?>): Result =
        call(Request.Builder().url(url(path)).post(JSONObject(map).toString().toRequestBody(JSON)).build())

    class Result(val code: Int, val body: String) {
        fun ok() = code in 200..299
        fun err() = message(this)
    }

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private suspend fun call(request: Request): Result = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { Result(it.code, it.body?.string() ?: "") }
    }

    // 非 2xx 抛出，消息取站点 JSON 里的 message
    private suspend fun send(request: Request): String =
        call(request).let { if (it.ok()) it.body else throw IOException(message(it)) }

    private fun message(r: Result): String =
        runCatching { JSONObject(r.body).optString("message") }.getOrNull()?.ifBlank { null } ?: "请求失败（${r.code}）"
}
