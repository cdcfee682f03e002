package cn.garrivel.mts.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns the site's JSON into the data classes. Keys are the snake_case of the field names and
 * times are epoch milliseconds; a list comes as an object whose "items" array holds the rows.
 */
object Parsers {
    private fun <T> rows(json: String, key: String = "items", row: (JSONObject) -> T): List<T> {
        val arr = JSONObject(json).optJSONArray(key) ?: JSONArray()
        return (0 until arr.length()).map { row(arr.getJSONObject(it)) }
    }

    private fun strings(arr: JSONArray?): List<String> = (0 until (arr?.length() ?: 0)).map { arr!!.optString(it) }

    // A missing key and a JSON null both read as null here, not as 0 or "null".
    private fun JSONObject.intOrNull(key: String) = if (isNull(key)) null else optInt(key)
    private fun JSONObject.longOrNull(key: String) = if (isNull(key)) null else optLong(key)
    private fun JSONObject.stringOrNull(key: String) = if (isNull(key)) null else optString(key)

    fun account(json: String) = JSONObject(json).let {
        AccountInfo(it.optString("email"), it.optString("username"), it.optString("role"), it.optBoolean("email_verified"),
            it.optLong("created_at"), it.optInt("downloads"), it.optInt("consents"))
    }

    fun announcements(json: String) = rows(json) {
        Announcement(it.optLong("id"), it.optString("title"), it.optString("content"), it.optInt("is_pinned") == 1, it.optLong("created_at"))
    }

    fun deletion(json: String) = JSONObject(json).let { DeletionInfo(it.optString("status"), it.optLong("created_at")) }

    /** The records, paired with the total the site counts. */
    fun downloads(json: String) = rows(json) {
        DownloadRecord(it.optLong("id"), it.optString("resource_name"), it.optLong("downloaded_at"), it.optString("ip"),
            it.stringOrNull("format"), it.optLong("file_size"), it.longOrNull("resource_id"))
    } to JSONObject(json).optInt("total")

    fun feedback(json: String) = JSONObject(json).let { FeedbackInfo(it.optString("content"), it.optLong("updated_at")) }

    private fun formSummary(o: JSONObject) =
        FormSummary(o.optLong("id"), o.optString("title"), o.optString("description"), o.optInt("field_count"), o.optLong("created_at"))

    fun forms(json: String) = rows(json) { formSummary(it) }

    /** Null when the answer holds no form. */
    fun formDetail(json: String): FormDetail? {
        val o = JSONObject(json)
        val form = o.optJSONObject("form") ?: return null
        val fields = rows(json, "fields") {
            FormField(it.optLong("id"), it.optString("label"), it.optString("type"), it.optBoolean("required"), strings(it.optJSONArray("options")))
        }
        return FormDetail(formSummary(form), fields, o.optJSONObject("my_answers"))
    }

    /** Image addresses, made absolute against the site. */
    fun heroImages(json: String) = rows(json) { Api.url(it.optString("url")) }

    fun inventory(json: String) = rows(json) {
        InventoryItem(it.optLong("id"), it.optString("item_name"), it.optString("status"), it.optInt("cost"), it.optLong("created_at"), it.optLong("redemption_id"))
    }

    fun loginRecords(json: String) = rows(json) {
        LoginRecord(it.optLong("id"), it.optString("email"), it.optString("username"), it.optString("ip"), it.optString("client"),
            it.optString("user_agent"), it.optLong("created_at"))
    }

    /** Reads the "logs" half of /api/shop/records. */
    fun pointLogs(json: String) = rows(json, "logs") {
        PointLog(it.optLong("id"), it.optInt("amount"), it.optString("reason"), it.optLong("created_at"))
    }

    fun pointRequests(json: String) = rows(json) {
        PointRequest(it.optLong("id"), it.optInt("amount"), it.intOrNull("approved_amount"), it.optString("note"), it.optString("status"),
            it.optString("admin_note"), strings(it.optJSONArray("images")).map { u -> Api.url(u) }, it.optLong("created_at"))
    }

    /** Reads the "redemptions" array, of /api/shop/records and of /api/admin/shop alike. */
    fun redemptions(json: String) = rows(json, "redemptions") {
        Redemption(it.optLong("id"), it.optString("item_name"), it.optInt("cost"), it.optString("status"), it.optLong("created_at"))
    }

    fun resources(json: String) = rows(json) {
        ResourceItem(it.optLong("id"), it.optString("filename"), it.optLong("size"), it.stringOrNull("agreement_type"),
            it.intOrNull("rank_no"), it.optInt("downloads"))
    }

    fun serverStatus(json: String) = JSONObject(json).let {
        ServerStatus(it.optBoolean("online"), it.optInt("players_online"), it.optInt("players_max"), it.optString("version"),
            it.optInt("latency"), it.optString("address"), it.optBoolean("address_hidden"))
    }

    fun shopData(json: String) = JSONObject(json).let { o ->
        ShopData(o.optInt("balance"), o.optInt("daily_points"), o.optBoolean("checked_in_today"), o.optString("last_checkin"),
            rows(json) { ShopItem(it.optLong("id"), it.optString("name"), it.optString("description"), it.optInt("cost")) })
    }

    /** For example 512 gives "512 B", 1536 gives "1.5 KB" and 5_242_880 gives "5.0 MB". */
    fun formatSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
        else -> String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024))
    }

    /** 相对时间：刚刚 / N 分钟前 / N 小时前 / N 天前，满 30 天显示日期。 */
    fun timeAgo(millis: Long): String {
        val sec = (System.currentTimeMillis() - millis) / 1000
        return when {
            sec < 60 -> "刚刚"
            sec < 3600 -> "${sec / 60} 分钟前"
            sec < 86400 -> "${sec / 3600} 小时前"
            sec < 30 * 86400 -> "${sec / 86400} 天前"
            else -> SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(millis))
        }
    }

    /** The upper-case extension, e.g. "pack.zip" gives "ZIP"; a name without a dot gives "". */
    fun extension(filename: String): String = filename.substringAfterLast('.', "").uppercase()
}
