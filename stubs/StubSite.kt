// A stand-in for the MTS site, written from the app's own calls (the paths it asks for, the bodies it
// sends and the JSON it parses); it is not the real site. JDK HttpServer + org.json, all state in
// memory, seeded from stubs/seed.json. Mail (register codes, reset links) is "sent" by printing it.
//
// Conventions: JSON bodies with snake_case keys, times in epoch milliseconds, a list answered as
// {"items": [...]}, an error as a non-2xx status with {"message": "..."}. The login is the cookie
// mts_session. Paths the app's code does not spell out and that are chosen here:
//   GET  /api/auth/captcha   -> {token, prompt (the characters to tap, in order), chars: [{ch, x, y}],
//                               bg (base64 PNG)}; x and y are fractions (0..1) of the background
//   POST /api/auth/login     {email, password, captcha_token, clicks: [{x, y}] (fractions, in prompt
//                             order, each within 0.1), client ("app")}
//   POST /api/auth/logout, /api/auth/send-code {email}, /api/auth/register {email, password, code}
//        (records both agreements as consents), /api/auth/forgot {email}, /api/auth/reset {token, password}
//   GET  /api/agreement/{eula|privacy} -> {type, version, title, content}
//   GET  /api/points/requests; POST /api/points/requests and /api/points/requests/{id} (edit and
//        resubmit) {amount, note, images: [base64 image, or an address this site gave, to keep]};
//        DELETE /api/points/requests/{id}
//   GET  /api/admin/{users|announcements|forms|resources|deletion-requests};
//        DELETE /api/admin/{announcements|forms|resources}/{id}
package cn.garrivel.mts.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class StubSite(private val port: Int = 0, seedFile: File = File("stubs/seed.json")) {
    /** Thrown by a route, answered with this status and {"message": message}. */
    class Fail(val code: Int, message: String) : Exception(message)
    /** An answer that is not JSON: files, images, pages. */
    class Raw(val type: String, val bytes: ByteArray)

    class User(val id: Long, val email: String, var username: String, val role: String, val createdAt: Long) {
        var salt = ""; var hash = ""; var points = 0; var lastCheckin = ""; var feedback = ""; var feedbackAt = 0L
    }

    private val seed = JSONObject(seedFile.readText())
    /** Tests may change these: the version file served, the game server's settings, the clock. */
    val version: JSONObject = seed.getJSONObject("app")
    val server: JSONObject = seed.getJSONObject("server")
    var now: () -> Long = { System.currentTimeMillis() }
    /** Every mail "sent", as (address, text), newest last. */
    val mails = mutableListOf<Pair<String, String>>()

    private var lastId = 1000L
    private val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, Long>()
    private val codes = mutableMapOf<String, Pair<String, Long>>()              // email -> code, expiry
    private val resets = mutableMapOf<String, Pair<Long, Long>>()               // token -> user id, expiry
    private val captchas = mutableMapOf<String, List<Pair<Double, Double>>>()   // token -> spots to tap
    private val announcements = seed.getJSONArray("announcements").objs().toMutableList()
    private val resources = seed.getJSONArray("resources").objs().toMutableList()
    private val forms = seed.getJSONArray("forms").objs().toMutableList()
    private val consents = mutableListOf<JSONObject>()
    private val loginLogs = mutableListOf<JSONObject>()
    private val downloads = mutableListOf<JSONObject>()
    private val pointLogs = mutableListOf<JSONObject>()
    private val redemptions = mutableListOf<JSONObject>()
    private val inventory = mutableListOf<JSONObject>()
    private val pointRequests = mutableListOf<JSONObject>()
    private val deletions = mutableListOf<JSONObject>()
    private val answers = mutableMapOf<String, JSONObject>()                    // "form/user" -> answers
    private val uploads = mutableMapOf<String, ByteArray>()                     // path -> image bytes
    private var status: JSONObject? = null
    private lateinit var http: HttpServer

    init {
        seed.getJSONArray("users").objs().forEach { o ->
            addUser(o.getString("email"), o.optString("username"), o.getString("password"), o.optString("role", "user")).points = o.optInt("points")
        }
        seed.getJSONArray("point_requests").objs().forEach { o ->
            pointRequests += JSONObject(o.toString()).put("id", ++lastId).put("user_id", users.first { it.email == o.getString("email") }.id)
                .put("images", JSONArray())
        }
    }

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(): StubSite {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { handle(it) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val (code, answer) = try {
            synchronized(this) { 200 to route(Req(ex)) }
        } catch (e: Fail) {
            e.code to JSONObject().put("message", e.message)
        } catch (e: Exception) {
            e.printStackTrace(); 500 to JSONObject().put("message", "服务器错误：${e.message}")
        }
        val raw = answer as? Raw ?: Raw("application/json; charset=utf-8", answer.toString().toByteArray())
        ex.responseHeaders.add("Content-Type", raw.type)
        // A known length goes out as Content-Length; -1 means no body.
        ex.sendResponseHeaders(code, if (raw.bytes.isEmpty()) -1 else raw.bytes.size.toLong())
        ex.responseBody.use { it.write(raw.bytes) }
    }

    private inner class Req(val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        val query = ex.requestURI.rawQuery?.split('&')?.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }.orEmpty()
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val ip: String = ex.remoteAddress.address.hostAddress
        val sid = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
        val user: User? = sid?.let { sessions[it] }?.let { id -> users.firstOrNull { it.id == id } }
        fun me() = user ?: throw Fail(401, "请先登录")
        fun admin() = me().also { if (it.role != "admin" && it.role != "super_admin") throw Fail(403, "需要管理员权限") }
        fun superAdmin() = me().also { if (it.role != "super_admin") throw Fail(403, "需要超级管理员权限") }
    }

    private fun route(r: Req): Any {
        val p = r.path
        val get = r.method == "GET"
        val post = r.method == "POST"
        val delete = r.method == "DELETE"
        // The first number in the path is the id of what it names.
        val id = Regex("\\d+").find(p)?.value?.toLong() ?: 0L
        fun at(pattern: String) = p.matches(Regex(pattern.replace("#", "\\d+")))
        return when {
            // ---- auth (J8-J11) ----
            get && p == "/api/auth/captcha" -> captcha()
            post && p == "/api/auth/login" -> login(r)
            post && p == "/api/auth/logout" -> {
                r.sid?.let { sessions.remove(it) }
                r.ex.responseHeaders.add("Set-Cookie", "$COOKIE=; Path=/; Max-Age=0")
                ok()
            }
            post && p == "/api/auth/send-code" -> {
                val email = r.body.optString("email").trim().lowercase()
                if (!email.contains("@")) throw Fail(400, "请输入正确的邮箱")
                if (users.any { it.email == email }) throw Fail(400, "该邮箱已注册")
                val code = Random.nextInt(100000, 1000000).toString()
                codes[email] = code to now() + 10 * 60_000
                mail(email, "【MTS】你的注册验证码是 $code，10 分钟内有效。")
                ok()
            }
            post && p == "/api/auth/register" -> {
                val email = r.body.optString("email").trim().lowercase()
                val code = codes[email]
                if (code == null || code.first != r.body.optString("code").trim() || code.second < now()) throw Fail(400, "验证码错误或已过期")
                if (users.any { it.email == email }) throw Fail(400, "该邮箱已注册")
                if (r.body.optString("password").length < 6) throw Fail(400, "密码至少 6 位")
                codes.remove(email)
                val u = addUser(email, "", r.body.optString("password"), "user")
                // The app lets register through only with both agreements ticked.
                for (name in listOf("eula", "privacy")) {
                    val a = seed.getJSONObject("agreements").getJSONObject(name)
                    consents += JSONObject().put("id", ++lastId).put("user_id", u.id).put("type", a.getString("type"))
                        .put("version", a.getString("version")).put("signed_at", now()).put("ip_address", r.ip)
                }
                ok()
            }
            post && p == "/api/auth/forgot" -> {
                users.firstOrNull { it.email == r.body.optString("email").trim().lowercase() }?.let { u ->
                    val token = UUID.randomUUID().toString().replace("-", "")
                    resets[token] = u.id to now() + 30 * 60_000
                    mail(u.email, "【MTS】重置密码链接，30 分钟内有效：$baseUrl/reset/$token")
                }
                // The same answer for an unknown address, so it tells nobody who has an account.
                ok()
            }
            post && p == "/api/auth/reset" -> {
                val token = r.body.optString("token")
                val (uid, expiry) = resets[token] ?: throw Fail(400, "重置链接无效")
                if (expiry < now()) throw Fail(400, "重置链接已过期")
                if (r.body.optString("password").length < 6) throw Fail(400, "密码至少 6 位")
                resets.remove(token)
                users.first { it.id == uid }.let { setPassword(it, r.body.optString("password")) }
                sessions.values.removeAll { it == uid }
                ok()
            }
            get && at("/api/agreement/(eula|privacy)") -> seed.getJSONObject("agreements").getJSONObject(p.substringAfterLast('/'))

            // ---- my page (J7, J12-J16) ----
            get && p == "/api/me" -> account(r.me())
            get && p == "/api/me/feedback" -> r.me().let { JSONObject().put("content", it.feedback).put("updated_at", it.feedbackAt) }
            post && p == "/api/me/feedback" -> {
                val u = r.me()
                if (r.body.optString("content").trim().length < 5) throw Fail(400, "反馈内容至少 5 个字")
                u.feedback = r.body.optString("content"); u.feedbackAt = now()
                ok()
            }
            post && p == "/api/me/password" -> {
                val u = r.me()
                if (u.hash != hash(u.salt, r.body.optString("old_password"))) throw Fail(400, "原密码错误")
                if (r.body.optString("new_password").length < 6) throw Fail(400, "新密码至少 6 位")
                setPassword(u, r.body.optString("new_password"))
                ok()
            }
            get && p == "/api/me/deletion" -> r.me().let { u ->
                deletions.lastOrNull { it.getLong("user_id") == u.id } ?: JSONObject().put("status", "none").put("created_at", 0)
            }
            post && p == "/api/me/deletion" -> {
                val u = r.me()
                if (r.body.optString("confirm") != "我确认永久删除账户") throw Fail(400, "确认语句不正确")
                if (deletions.any { it.getLong("user_id") == u.id && it.getString("status") == "pending" }) throw Fail(400, "注销申请正在审核中")
                deletions += JSONObject().put("id", ++lastId).put("user_id", u.id).put("email", u.email).put("username", u.username)
                    .put("status", "pending").put("created_at", now())
                ok()
            }
            get && p == "/api/me/consents" -> items(mine(consents, r.me()))
            get && p == "/api/me/login-logs" -> items(mine(loginLogs, r.me()).take(r.query["limit"]?.toIntOrNull() ?: 100))
            get && p == "/api/me/downloads" -> mine(downloads, r.me()).let { items(it).put("total", it.size) }

            // ---- home, resources, map (J2, J3, J20) ----
            get && p == "/api/hero-images" -> items(seed.getJSONArray("hero_images").objs().map {
                JSONObject().put("id", it.getLong("id")).put("url", "/uploads/hero/${it.getLong("id")}.svg")
            })
            get && at("/uploads/hero/#\\.svg") -> seed.getJSONArray("hero_images").objs().firstOrNull { it.getLong("id") == id }?.let {
                Raw("image/svg+xml", ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"1200\" height=\"500\"><rect width=\"1200\" height=\"500\" " +
                    "fill=\"${it.getString("color")}\"/><text x=\"60\" y=\"280\" font-size=\"80\" fill=\"#fff\">${it.getString("title")}</text></svg>").toByteArray())
            } ?: throw Fail(404, "图片不存在")
            get && p == "/api/announcements" -> items(announcements.filter { it.optInt("is_active") == 1 }.sortedByDescending { it.optLong("created_at") })
            get && p == "/api/server-status" -> {
                // A stand-in for pinging the game server: the settings are read again on force=1.
                if (status == null || r.query["force"] == "1") status = JSONObject(server.toString())
                JSONObject(status.toString()).put("address_hidden", server.optBoolean("hide_address") && r.user == null)
            }
            get && p == "/api/resources" -> items(resources.map { resource(it) })
            get && p == "/api/download-agreement" -> JSONObject().put("content", seed.getString("download_agreement"))
            get && at("/api/download/#") -> {
                val u = r.me()
                val res = resources.firstOrNull { it.getLong("id") == id } ?: throw Fail(404, "资源不存在")
                val bytes = fileOf(res)
                val name = res.getString("filename")
                downloads += JSONObject().put("id", ++lastId).put("user_id", u.id).put("resource_id", id).put("resource_name", name)
                    .put("format", name.substringAfterLast('.', "")).put("file_size", bytes.size).put("ip", r.ip).put("downloaded_at", now())
                Raw("application/octet-stream", bytes)
            }
            get && p == "/map-view" -> Raw("text/html; charset=utf-8", ("<!doctype html><html><head><meta charset=\"utf-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width\"><title>服务器地图</title></head><body><h3>服务器地图</h3>" +
                (r.user?.let { "<p>欢迎，${it.username.ifBlank { it.email }}。地图来自 ${server.optString("address")}。</p>" } ?: "<p>请先登录后查看地图。</p>") +
                "</body></html>").toByteArray())
            get && p == "/app/version.json" -> version
            get && at("/app/[^/]+\\.apk") -> Raw("application/vnd.android.package-archive", "MTS stand-in apk $p\n".toByteArray() + ByteArray(65536))

            // ---- forms (J22, J23) ----
            get && p == "/api/forms" -> r.me().let { items(forms.map { summary(it) }) }
            get && at("/api/forms/#") -> {
                val u = r.me()
                val form = forms.firstOrNull { it.getLong("id") == id } ?: throw Fail(404, "表单不存在")
                JSONObject().put("form", summary(form)).put("fields", form.getJSONArray("fields")).put("my_answers", answers["$id/${u.id}"])
            }
            post && at("/api/forms/#/submit") -> {
                val u = r.me()
                val form = forms.firstOrNull { it.getLong("id") == id } ?: throw Fail(404, "表单不存在")
                val given = r.body.optJSONObject("answers") ?: JSONObject()
                form.getJSONArray("fields").objs().firstOrNull { f ->
                    val v = given.opt(f.getLong("id").toString())
                    f.optBoolean("required") && (v == null || v == JSONObject.NULL || v.toString().isBlank() || v is JSONArray && v.length() == 0)
                }?.let { throw Fail(400, "请填写「${it.getString("label")}」") }
                answers["$id/${u.id}"] = given
                ok()
            }

            // ---- shop (J5) ----
            get && p == "/api/shop" -> r.me().let { u ->
                JSONObject().put("balance", u.points).put("daily_points", seed.getInt("daily_points")).put("checked_in_today", u.lastCheckin == today())
                    .put("last_checkin", u.lastCheckin).put("items", seed.getJSONArray("shop_items"))
            }
            get && p == "/api/shop/records" -> r.me().let { u ->
                JSONObject().put("logs", JSONArray(mine(pointLogs, u))).put("redemptions", JSONArray(mine(redemptions, u)))
            }
            get && p == "/api/shop/inventory" -> items(mine(inventory, r.me()).filter { it.getString("status") in listOf("unused", "verifying") })
            post && p == "/api/points/checkin" -> {
                val u = r.me()
                if (u.lastCheckin == today()) throw Fail(400, "今天已经签到过了")
                u.lastCheckin = today()
                points(u, seed.getInt("daily_points"), "每日签到")
                ok().put("balance", u.points)
            }
            post && p == "/api/shop/redeem" -> {
                val u = r.me()
                val item = seed.getJSONArray("shop_items").objs().firstOrNull { it.getLong("id") == r.body.optLong("item_id") } ?: throw Fail(404, "兑换项目不存在")
                val cost = item.getInt("cost")
                if (u.points < cost) throw Fail(400, "积分不足")
                points(u, -cost, "兑换「${item.getString("name")}」")
                val red = JSONObject().put("id", ++lastId).put("user_id", u.id).put("username", u.username.ifBlank { u.email })
                    .put("item_name", item.getString("name")).put("cost", cost).put("status", "pending").put("created_at", now())
                redemptions += red
                inventory += JSONObject().put("id", ++lastId).put("user_id", u.id).put("redemption_id", red.getLong("id"))
                    .put("item_name", item.getString("name")).put("cost", cost).put("status", "unused").put("created_at", now())
                ok().put("balance", u.points)
            }
            post && p == "/api/shop/recycle" -> {
                val u = r.me()
                val red = mine(redemptions, u).firstOrNull { it.getLong("id") == r.body.optLong("redemption_id") } ?: throw Fail(404, "兑换记录不存在")
                if (red.getString("status") != "pending") throw Fail(400, "该物品已处理，不能回收")
                // 价格不超过 5 积分全额返还，否则扣 5 分手续费
                val cost = red.getInt("cost")
                points(u, if (cost <= 5) cost else cost - 5, "回收「${red.getString("item_name")}」")
                settle(red, "recycled", "recycled")
                ok().put("balance", u.points)
            }
            post && p == "/api/shop/verify_prize" -> {
                val u = r.me()
                val item = mine(inventory, u).firstOrNull { it.getLong("id") == r.body.optLong("id") } ?: throw Fail(404, "物品不存在")
                if (item.getString("status") != "unused") throw Fail(400, "已提交核销申请")
                item.put("status", "verifying")
                redemptions.first { it.getLong("id") == item.getLong("redemption_id") }.put("status", "pending")
                ok()
            }
            get && p == "/api/admin/shop" -> r.admin().let { JSONObject().put("redemptions", JSONArray(redemptions.asReversed())) }
            post && at("/api/admin/shop/#/(approve|reject)") -> {
                r.admin()
                val red = redemptions.firstOrNull { it.getLong("id") == id } ?: throw Fail(404, "兑换记录不存在")
                if (red.getString("status") != "pending") throw Fail(400, "该申请已处理")
                if (p.endsWith("approve")) settle(red, "approved", "used") else {
                    // 拒绝时积分退还给用户
                    users.firstOrNull { it.id == red.getLong("user_id") }?.let { points(it, red.getInt("cost"), "兑换被拒绝，退还积分") }
                    settle(red, "rejected", "rejected")
                }
                ok()
            }

            // ---- point requests (J6) ----
            get && p == "/api/points/requests" -> items(mine(pointRequests, r.me()))
            post && (p == "/api/points/requests" || at("/api/points/requests/#")) -> {
                val u = r.me()
                val old = if (id == 0L) null else mine(pointRequests, u).firstOrNull { it.getLong("id") == id } ?: throw Fail(404, "申请不存在")
                val amount = r.body.optInt("amount", -1)
                val images = r.body.optJSONArray("images") ?: JSONArray()
                if (amount !in 0..100000) throw Fail(400, "加分数值需在 0-100000 之间")
                if (r.body.optString("note").length > 200) throw Fail(400, "备注最多 200 字")
                if (images.length() > 6) throw Fail(400, "最多上传 6 张图片")
                // An address this site gave is kept; anything else is the base64 of a new image.
                val paths = (0 until images.length()).map { i ->
                    val s = images.getString(i)
                    if (s.contains("/uploads/")) "/uploads/" + s.substringAfter("/uploads/") else {
                        val bytes = Base64.getMimeDecoder().decode(s.substringAfter("base64,"))
                        "/uploads/points/${++lastId}.${if (bytes.size > 1 && bytes[1] == 'P'.code.toByte()) "png" else "jpg"}".also { uploads[it] = bytes }
                    }
                }
                val req = old ?: JSONObject().put("id", ++lastId).put("user_id", u.id).also { pointRequests += it }
                req.put("amount", amount).put("note", r.body.optString("note")).put("images", JSONArray(paths)).put("status", "pending")
                    .put("admin_note", "").put("created_at", now()).remove("approved_amount")
                req
            }
            delete && at("/api/points/requests/#") -> {
                if (!pointRequests.removeAll { it.getLong("id") == id && it.getLong("user_id") == r.me().id }) throw Fail(404, "申请不存在")
                ok()
            }
            get && p.startsWith("/uploads/points/") -> Raw(if (p.endsWith("png")) "image/png" else "image/jpeg", uploads[p] ?: throw Fail(404, "图片不存在"))

            // ---- admin (J24) ----
            get && p == "/api/admin/users" -> r.admin().let {
                items(users.map { u ->
                    JSONObject().put("id", u.id).put("username", u.username).put("email", u.email).put("role", u.role)
                        .put("status", 1).put("email_verified", true).put("created_at", u.createdAt)
                })
            }
            get && p == "/api/admin/announcements" -> r.admin().let { items(announcements.sortedByDescending { it.optLong("created_at") }) }
            post && p == "/api/admin/announcements" -> {
                r.superAdmin()
                val b = r.body
                if (b.optString("title").isBlank() || b.optString("content").isBlank()) throw Fail(400, "标题和内容不能为空")
                // id 0 is a new announcement; any other id edits that one.
                val ann = if (b.optLong("id") == 0L) JSONObject().put("id", ++lastId).put("created_at", now()).also { announcements += it }
                    else announcements.firstOrNull { it.getLong("id") == b.optLong("id") } ?: throw Fail(404, "公告不存在")
                ann.put("title", b.getString("title")).put("content", b.getString("content"))
                    .put("is_active", b.optInt("is_active")).put("is_pinned", b.optInt("is_pinned"))
            }
            get && p == "/api/admin/forms" -> r.admin().let { items(forms.map { summary(it) }) }
            get && p == "/api/admin/resources" -> r.admin().let { items(resources.map { resource(it) }) }
            delete && at("/api/admin/announcements/#") -> r.superAdmin().let { removeById(announcements, id, "公告不存在") }
            delete && at("/api/admin/forms/#") -> r.admin().let { removeById(forms, id, "表单不存在") }
            delete && at("/api/admin/resources/#") -> {
                r.admin()
                // Its download records stay, without a resource id, so the app can't offer them again.
                downloads.filter { it.optLong("resource_id") == id }.forEach { it.remove("resource_id") }
                removeById(resources, id, "资源不存在")
            }
            get && p == "/api/admin/deletion-requests" -> r.admin().let { items(deletions.asReversed()) }
            post && at("/api/admin/deletion-requests/#/(approve|reject)") -> {
                r.admin()
                val d = deletions.firstOrNull { it.getLong("id") == id } ?: throw Fail(404, "注销申请不存在")
                if (d.getString("status") != "pending") throw Fail(400, "该申请已处理")
                if (p.endsWith("reject")) d.put("status", "rejected") else {
                    // 通过即删除账户及其下载、积分与兑换记录
                    val uid = d.getLong("user_id")
                    d.put("status", "approved")
                    users.removeAll { it.id == uid }
                    sessions.values.removeAll { it == uid }
                    listOf(downloads, pointLogs, redemptions, inventory, pointRequests).forEach { l -> l.removeAll { it.getLong("user_id") == uid } }
                }
                ok()
            }
            else -> throw Fail(404, "没有这个接口：${r.method} $p")
        }
    }

    private fun captcha(): JSONObject {
        val chars = "山水风云花木石火月星".toList().shuffled().take(5)
        // One column of the background per character, so no two spots lie within the tolerance.
        val spots = chars.indices.map { i -> round(0.1 + 0.18 * i + Random.nextDouble(0.05)) to round(Random.nextDouble(0.2, 0.8)) }
        val token = UUID.randomUUID().toString()
        captchas[token] = spots.take(3)
        val img = BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 300) for (y in 0 until 150) img.setRGB(x, y, (120 + x * 100 / 300 shl 16) or (150 + y * 80 / 150 shl 8) or Random.nextInt(180, 230))
        val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        return JSONObject().put("token", token).put("prompt", chars.take(3).joinToString(""))
            .put("chars", JSONArray(chars.indices.shuffled().map { i -> JSONObject().put("ch", chars[i].toString()).put("x", spots[i].first).put("y", spots[i].second) }))
            .put("bg", Base64.getEncoder().encodeToString(png))
    }

    private fun login(r: Req): JSONObject {
        val b = r.body
        // A challenge answers one login attempt only.
        val spots = captchas.remove(b.optString("captcha_token")) ?: throw Fail(400, "验证码已失效，请重新验证")
        val clicks = b.optJSONArray("clicks") ?: JSONArray()
        if (clicks.length() != spots.size || spots.indices.any { i ->
                val c = clicks.optJSONObject(i)
                c == null || abs(c.optDouble("x") - spots[i].first) > TOLERANCE || abs(c.optDouble("y") - spots[i].second) > TOLERANCE
            }) throw Fail(400, "验证码错误，请重试")
        val u = users.firstOrNull { it.email == b.optString("email").trim().lowercase() }
        if (u == null || u.hash != hash(u.salt, b.optString("password"))) throw Fail(401, "邮箱或密码错误")
        val sid = UUID.randomUUID().toString()
        sessions[sid] = u.id
        r.ex.responseHeaders.add("Set-Cookie", "$COOKIE=$sid; Path=/; HttpOnly")
        loginLogs += JSONObject().put("id", ++lastId).put("user_id", u.id).put("email", u.email).put("username", u.username).put("ip", r.ip)
            .put("client", b.optString("client", "web")).put("user_agent", r.ex.requestHeaders.getFirst("User-Agent") ?: "").put("created_at", now())
        return account(u)
    }

    private fun account(u: User) = JSONObject().put("id", u.id).put("email", u.email).put("username", u.username).put("role", u.role)
        .put("email_verified", true).put("created_at", u.createdAt).put("points", u.points)
        .put("downloads", downloads.count { it.getLong("user_id") == u.id }).put("consents", consents.count { it.getLong("user_id") == u.id })

    private fun addUser(email: String, username: String, password: String, role: String) =
        User(++lastId, email, username, role, now()).also { setPassword(it, password); users += it }

    private fun setPassword(u: User, password: String) {
        u.salt = UUID.randomUUID().toString()
        u.hash = hash(u.salt, password)
    }

    private fun hash(salt: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

    private fun mail(to: String, text: String) {
        mails += to to text
        println("[mail to $to] $text")
    }

    private fun points(u: User, amount: Int, reason: String) {
        u.points += amount
        pointLogs += JSONObject().put("id", ++lastId).put("user_id", u.id).put("amount", amount).put("reason", reason).put("created_at", now())
    }

    // Closes a redemption and the inventory item made with it.
    private fun settle(red: JSONObject, redemption: String, item: String) {
        red.put("status", redemption)
        inventory.filter { it.getLong("redemption_id") == red.getLong("id") }.forEach { it.put("status", item) }
    }

    private fun resource(o: JSONObject) = JSONObject().put("id", o.getLong("id")).put("filename", o.getString("filename"))
        .put("size", fileOf(o).size).put("agreement_type", o.opt("agreement_type")).put("rank_no", o.opt("rank_no"))
        .put("downloads", o.optInt("downloads") + downloads.count { it.optLong("resource_id") == o.getLong("id") })

    private fun fileOf(o: JSONObject) = o.optString("content").toByteArray() + ByteArray(o.optInt("fill")) { (it % 251).toByte() }

    private fun summary(f: JSONObject) = JSONObject().put("id", f.getLong("id")).put("title", f.getString("title"))
        .put("description", f.optString("description")).put("field_count", f.getJSONArray("fields").length()).put("created_at", f.optLong("created_at"))

    private fun removeById(list: MutableList<JSONObject>, id: Long, missing: String): JSONObject {
        if (!list.removeAll { it.getLong("id") == id }) throw Fail(404, missing)
        return ok()
    }

    // The user's own rows, newest first.
    private fun mine(list: List<JSONObject>, u: User) = list.filter { it.getLong("user_id") == u.id }.asReversed()

    private fun items(list: List<Any>) = JSONObject().put("items", JSONArray(list))
    private fun ok() = JSONObject().put("ok", true)
    private fun today() = SimpleDateFormat("yyyy-MM-dd").format(Date(now()))
    private fun round(v: Double) = Math.round(v * 1000) / 1000.0
    private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }

    companion object {
        const val COOKIE = "mts_session"
        const val TOLERANCE = 0.1
    }
}

/** Runs the stand-in alone: the port is the first argument, 8080 by default. */
fun main(args: Array<String>) {
    val site = StubSite(args.firstOrNull()?.toInt() ?: 8080).start()
    println("MTS stand-in site running at ${site.baseUrl}")
}
