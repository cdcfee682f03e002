package cn.garrivel.mts.data

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * 自定义启动图：选中的图片复制到 App 内部的 files/splash 目录保存，原图删除也不受影响。
 * 启动时从中随机取一张；目录为空时用默认启动图。
 */
object SplashStorage {
    private fun dir(context: Context) = File(context.filesDir, "splash").apply { mkdirs() }

    /** Stored images, oldest first (names start with the time they were added). */
    fun images(context: Context): List<File> =
        dir(context).listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty()

    /** One stored image at random, or null when none is stored. */
    fun random(context: Context): File? = images(context).randomOrNull()

    /**
     * Copies each picked image into app storage under a new unique name. Blocking; returns how
     * many were copied. A uri that cannot be read is skipped and leaves no partial file behind.
     */
    fun add(context: Context, uris: List<Uri>): Int {
        val stamp = System.currentTimeMillis()
        var added = 0
        uris.forEachIndexed { i, uri ->
            val target = File(dir(context), "splash_${stamp}_${"%03d".format(i)}.img")
            val ok = runCatching {
                context.contentResolver.openInputStream(uri)!!.use { input ->
                    target.outputStream().use { input.copyTo(it) }
                }
            }.isSuccess
            if (ok) added++ else target.delete()
        }
        return added
    }

    fun remove(context: Context, file: File) {
        file.delete()
    }

    /** Removes every stored image, so the default splash is used again. */
    fun clear(context: Context) {
        dir(context).listFiles()?.forEach { it.delete() }
    }
}
