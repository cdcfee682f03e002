/*
 * Turns a task's percent into a 0–1 fraction, so percent 45 gives 0.45, and gives 0 unless
 * bytesTotal is positive.
 */
package cn.garrivel.mts.ui.screens

import cn.garrivel.mts.data.DownloadCenter

private class TaskProgressFraction(private val task: DownloadCenter.Task) : () -> Float {
    override fun invoke(): Float = if (task.bytesTotal > 0) task.percent / 100f else 0f
}
