/*
 * Opens a URL in QQ when possible, and otherwise in whatever app the system picks.
 */
package cn.garrivel.mts.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * 打开链接：先指定包名交给 QQ 处理，失败时回退到系统默认方式打开。
 */
object QqLinks {
    fun open(context: Context, url: String) {
        // Setting the package limits resolution to QQ, so startActivity throws when QQ is absent
        // or cannot handle the link.
        val qqIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.tencent.mobileqq")
        try {
            context.startActivity(qqIntent)
        } catch (_: Throwable) {
            // QQ 无法打开，用系统打开
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (t: Throwable) {
                // This is reached only when both attempts fail.
                Toast.makeText(context, "无法打开链接：${t.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
