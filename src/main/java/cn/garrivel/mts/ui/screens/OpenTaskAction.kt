/*
 * A reusable click action that opens a task through DownloadCenter.openDownloaded and then shows a
 * short toast with the save location.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context
import android.widget.Toast

import cn.garrivel.mts.data.DownloadCenter

internal class OpenTaskAction(
    private val context: Context,
    private val task: DownloadCenter.Task,
) : () -> Unit {
    override fun invoke() {
        DownloadCenter.openDownloaded(context, task)
        Toast.makeText(context, "已保存到 下载/MTS", Toast.LENGTH_SHORT).show()
    }
}
