/*
 * Renders one download task as a padded column: the file name first, then a body chosen by the
 * task's status. A running task shows a progress bar and a line with bytes done, the total when it
 * is known, the speed and the remaining time when it is known. A finished task shows its total
 * size and a button that starts the same resource again through DownloadCenter. A failed task
 * shows its error text, and any other status shows only the name.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.DownloadCenter
import cn.garrivel.mts.data.Parsers

@Composable
internal fun DownloadTaskItemContent(
    task: DownloadCenter.Task,
    context: Context,
) {
    Column(
        modifier = Modifier
            .padding(14.dp),
    ) {
        Text(
            text = task.filename,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontSize = 13.sp,
        )
        Spacer(modifier = Modifier.height(8.dp))
        when (task.status) {
            DownloadCenter.Status.RUNNING -> {
                LinearProgressIndicator(
                    progress = remember<() -> Float>(task) {
                        {
                            val total = task.bytesTotal
                            // An unknown or zero total gives 0 rather than a division by zero, and
                            // the ratio is clamped, so 150 done of 100 total shows as 1.
                            if (total > 0) (task.bytesDone.toFloat() / total).coerceIn(
                                0f,
                                1f
                            ) else 0f
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(6.dp))
                val sb = StringBuilder()
                sb.append(Parsers.formatSize(task.bytesDone))
                // The total and its separator appear only when bytesTotal is positive; otherwise
                // the line starts with the bytes done alone.
                if (task.bytesTotal > 0) sb.append(" / ").append(Parsers.formatSize(task.bytesTotal))
                sb.append(" · ").append(Parsers.formatSize(task.speed)).append("/s")
                // A negative etaSeconds means no estimate, so the remaining-time part is left off.
                if (task.etaSeconds >= 0) sb.append(" · 剩余 ").append(etaText(task.etaSeconds))
                Text(
                    text = sb.toString(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.5.sp,
                )
            }

            DownloadCenter.Status.DONE -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "下载完成 · ${Parsers.formatSize(task.bytesTotal)}",
                        color = MaterialTheme.colorScheme.secondary,
                        modifier = Modifier.weight(1f),
                        fontSize = 11.5.sp,
                    )
                    TextButton(
                        onClick = remember(context, task) { { retryDownload(context, task) } },
                        content = { Text("重新下载") }
                    )
                }
            }

            DownloadCenter.Status.FAILED -> {
                Text(
                    "下载失败：${task.error ?: "未知原因"}",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 11.5.sp,
                )
            }

            else -> Unit
        }
    }
}

/** 重新下载：同一资源 id 与文件名再走一次 DownloadCenter。 */
private fun retryDownload(context: Context, task: DownloadCenter.Task) {
    // Only the resource id and file name carry over; progress, speed and error from the old task
    // are not passed to start.
    DownloadCenter.start(context, task.resourceId, task.filename)
}
