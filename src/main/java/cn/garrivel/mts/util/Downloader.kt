/*
 * Queues a file download with the system DownloadManager and saves it under the public
 * Downloads/MTS folder. It reports the start or the failure through a toast, so the caller gets no
 * return value.
 */
package cn.garrivel.mts.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import cn.garrivel.mts.data.Api

/** 走系统 DownloadManager 下载受保护附件，自动带上登录 Cookie。 */
object Downloader {
    fun download(context: Context, path: String, filename: String) {
        // A blank or whitespace-only filename falls back to a fixed default, so the title and the
        // saved path are never empty.
        val name = filename.ifBlank { "mts-download" }
        try {
            val req = DownloadManager.Request(Uri.parse(Api.url(path))).apply {
                // The Cookie header is added only when Api.cookieHeader returns non-null;
                // otherwise the request is sent without it.
                Api.cookieHeader()?.let { addRequestHeader("Cookie", it) }
                setTitle(name)
                setDescription("MTS 方块资料集")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Files land in Downloads/MTS, the same folder UpdateCleaner later scans for old
                // MTS-*.apk files.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "MTS/$name")
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(req)
            Toast.makeText(context, "已开始下载：$name", Toast.LENGTH_SHORT).show()
        } catch (e: Throwable) {
            // Any throwable from parsing, building or enqueuing is caught and shown to the user
            // instead of propagating.
            Toast.makeText(context, "下载失败：${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
