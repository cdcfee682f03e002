/*
 * Removes leftover installer APKs from the public Downloads/MTS folder, the folder Downloader
 * saves into. The Android version decides the path: one branch queries and deletes through
 * MediaStore, and the other walks the folder on disk. It returns nothing, so callers cannot tell
 * whether anything was deleted.
 */
package cn.garrivel.mts.util

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * 清理公共 Download/MTS 目录下的旧安装包：删掉所有 MTS-*.apk，其它文件不动。
 *
 * Android 10+ 用 MediaStore 删除；低版本直接删文件。
 * 所有错误都被忽略。
 */
object UpdateCleaner {
    private const val FOLDER = "MTS"
    private const val PREFIX = "MTS-"

    fun cleanup(context: Context) {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cleanupMediaStore(context)
            } else {
                cleanupLegacy()
            }
        }
    }

    private fun cleanupMediaStore(context: Context) {
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME)
        val selection = "${MediaStore.Downloads.RELATIVE_PATH} LIKE ? AND ${MediaStore.Downloads.DISPLAY_NAME} LIKE ?"
        // For example, a file with relative path Download/MTS/ and display name MTS-1.2.apk
        // matches both patterns.
        val args = arrayOf("%Download/$FOLDER%", "$PREFIX%.apk")
        context.contentResolver.query(collection, projection, selection, args, null)?.use { cur ->
            val idCol = cur.getColumnIndexOrThrow(MediaStore.Downloads._ID)
            while (cur.moveToNext()) {
                val uri = ContentUris.withAppendedId(collection, cur.getLong(idCol))
                // Each delete is wrapped on its own, so one failed row does not stop the rest.
                runCatching { context.contentResolver.delete(uri, null, null) }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun cleanupLegacy() {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER)
        // A missing folder simply means there is nothing to clean.
        if (!dir.isDirectory) return
        // listFiles can return null on an I/O error, and then nothing is deleted.
        dir.listFiles()?.forEach { f ->
            if (f.isFile && f.name.startsWith(PREFIX) && f.name.endsWith(".apk", ignoreCase = true)) {
                runCatching { f.delete() }
            }
        }
    }
}
