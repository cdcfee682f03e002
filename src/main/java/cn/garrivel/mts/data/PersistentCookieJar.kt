package cn.garrivel.mts.data

import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps cookies per exact host in memory and mirrors all of them to prefs under one key.
 */
internal class PersistentCookieJar(
    private val prefs: SharedPreferences,
) : CookieJar {
    private val cache = mutableMapOf<String, MutableList<Cookie>>()

    init {
        // Saved cookies are loaded before any request can read the cache.
        restore()
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        val list = cache.getOrPut(host) { mutableListOf() }
        cookies.forEach { cookie ->
            list.removeAll { it.name == cookie.name && it.path == cookie.path }
            // An expired cookie is how the server deletes one: it only removes the stored one.
            if (cookie.expiresAt > System.currentTimeMillis()) list.add(cookie)
        }
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val list = cache[url.host] ?: return emptyList()
        // Only cookies stored under this exact host are checked; matches then filters by domain,
        // path and secure flag, and a cookie past its expiry is not sent.
        val now = System.currentTimeMillis()
        return list.filter { it.expiresAt > now && it.matches(url) }
    }

    @Synchronized
    fun all(): List<Cookie> = cache.values.flatten()

    private fun persist() {
        val json = JSONObject()
        cache.forEach { (host, cookies) ->
            val arr = JSONArray()
            cookies.forEach { cookie ->
                arr.put(cookie.toString())
            }
            json.put(host, arr)
        }
        // Every save rewrites all hosts, and apply() writes in the background.
        prefs.edit().putString("cookies", json.toString()).apply()
    }

    private fun restore() {
        val raw = prefs.getString("cookies", null) ?: return
        // Malformed stored data is ignored
        runCatching {
            val json = JSONObject(raw)
            json.keys().forEach { host ->
                val arr = json.getJSONArray(host)
                val list = mutableListOf<Cookie>()
                for (i in 0 until arr.length()) {
                    // Strings come from toString(); any that parse returns null for are dropped.
                    val cookie = Cookie.parse(
                        HttpUrl.Builder()
                            .scheme("http")
                            .host(host)
                            .build(),
                        arr.getString(i)
                    )
                    if (cookie != null) list.add(cookie)
                }
                cache[host] = list
            }
        }
    }
}
