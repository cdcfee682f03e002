/*
 * Shows one scrolling screen that merges two sources: the download tasks held in DownloadCenter's
 * observed state, and the download history fetched from the server through Api and parsed by
 * Parsers. The history is loaded once when the screen opens and reloaded on pull-to-refresh. The
 * loading and refreshing flags decide what that part of the list shows and keep a second reload
 * from starting while one is still running. Each task card picks its controls from the task status
 * and shows progress, speed and remaining time. Each history card can queue the resource again
 * through DownloadCenter.enqueue.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.DownloadCenter
import cn.garrivel.mts.data.DownloadRecord
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.ui.EmptyBox
import cn.garrivel.mts.ui.LoadingBox
import cn.garrivel.mts.ui.RefreshableBox
import cn.garrivel.mts.ui.ScreenHeader
import cn.garrivel.mts.ui.Danger
import cn.garrivel.mts.ui.Neutral
import kotlinx.coroutines.launch

/**
 * Turns a number of seconds into a short Chinese duration. For example, 59 gives "59 秒", 125 gives
 * "2 分 5 秒", and 3725 gives "1 小时 2 分", because the seconds are dropped in the hour range. A
 * negative value falls into the first branch and is printed as it is.
 */
internal fun etaText(sec: Long): String = when {
    sec < 60   -> "$sec 秒"
    sec < 3600 -> "${sec / 60} 分 ${sec % 60} 秒"
    else       -> "${sec / 3600} 小时 ${(sec % 3600) / 60} 分"
}

/**
 * Screen state lives only in remembered Compose state, so the server list and total are fetched
 * again each time the screen enters composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadsScreen(onBack: () -> Unit) {
    // The context is passed to the toast popups, to the DownloadCenter actions and to the
    // open-folder and open-file handlers.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The tasks are re-read on every emission, and sortedTasks is rebuilt from them each time. For
    // example, tasks RUNNING 5, PAUSED 9 and RUNNING 12 are sorted to 12, 5, 9: status rank first,
    // then the negated id puts larger ids first.
    val tasks by DownloadCenter.tasks.collectAsState()

    // This holds the server history records. It is replaced only after a successful load, never
    // cleared.
    var serverRecords by remember { mutableStateOf<List<DownloadRecord>>(emptyList()) }
    // This is the server's reported total, shown in the subtitle. It can differ from
    // serverRecords.size.
    var serverTotal by remember { mutableStateOf(0) }
    // It starts as true so the first frame shows LoadingBox instead of the "暂无下载记录" empty box
    // before the request returns.
    var loading by remember { mutableStateOf(true) }
    // While this is true, further pull gestures are ignored, so reloads never overlap.
    var refreshing by remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. A failed request is told in a toast, leaving
    // the list empty and the total at 0, and loading is cleared either way.
    LaunchedEffect(Unit) {
        loading = true
        // Parsers.downloads gives back a pair-like value, which onSuccess splits into the record
        // list and the total.
        runCatching { Parsers.downloads(Api.get("/api/me/downloads")) }
            .onSuccess { (list, total) ->
                serverRecords = list
                serverTotal = total
            }
            .onFailure { ctx.popup("下载记录加载失败：${it.message}") }
        loading = false
    }

    // Running tasks first, then newest resources first
    val sortedTasks = tasks.values.sortedWith(
        compareBy<DownloadCenter.Task>({ if (it.status == DownloadCenter.Status.RUNNING) 0 else 1 }, { -it.resourceId })
    )

    // Pull-to-refresh reloads only the server history, because the task list already updates
    // itself from DownloadCenter.
    RefreshableBox(
        refreshing = refreshing,
        onRefresh = {
            if (!refreshing) {
                // The flag is set before the coroutine starts, so a second pull in the same frame
                // is already rejected.
                refreshing = true
                // The coroutine runs in the composition-bound scope, so a reload still in flight
                // is cancelled when the screen leaves. Refresh never touches loading, so the old
                // records stay visible during the reload.
                scope.launch {
                    // A failed reload keeps the previously shown records and total, tells the
                    // error in a toast and resets the refreshing flag.
                    runCatching { Parsers.downloads(Api.get("/api/me/downloads")) }
                        .onSuccess { (list, total) ->
                            serverRecords = list
                            serverTotal = total
                        }
                        .onFailure { ctx.popup("下载记录加载失败：${it.message}") }
                    refreshing = false
                }
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
        ) {
        // The header action "清空" hands everything to DownloadCenter.clearAll. It does not change
        // serverRecords or serverTotal here.
        ScreenHeader(
            title = "我的下载记录",
            subtitle = "本机任务 + 服务器记录 $serverTotal 条",
            onBack = onBack,
            actions = {
                OpenFolderButton(ctx)
                TextButton(onClick = { DownloadCenter.clearAll(ctx) }) { Text("清空") }
            },
        )
        // One LazyColumn holds both sections. The "t" and "r" key prefixes keep a task and a
        // record with the same number from clashing as item keys.
        LazyColumn(
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The section label and the trailing spacer are emitted only when at least one task
            // exists.
            if (sortedTasks.isNotEmpty()) {
                item {
                    Text("正在下载 / 排队 / 已完成",
                        style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold,
                        color = Neutral.Slate900)
                }
                items(sortedTasks, key = { "t${it.resourceId}" }) { t ->
                    Card(colors = CardDefaults.cardColors(containerColor = Neutral.Slate50),
                         modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(t.filename, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium,
                                         maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // The status line text comes from DownloadCenter.statusLabel,
                                    // not from the when below.
                                    Text(DownloadCenter.statusLabel(t), style = MaterialTheme.typography.labelSmall,
                                         color = Neutral.Slate500)
                                }
                                // Pause is offered only while running; resume covers both paused
                                // and failed tasks; a finished task opens its file.
                                when (t.status) {
                                    DownloadCenter.Status.RUNNING -> {
                                        IconButton(onClick = { DownloadCenter.pause(t.resourceId) }) { Icon(Icons.Filled.Pause, null) }
                                    }
                                    DownloadCenter.Status.PAUSED, DownloadCenter.Status.FAILED -> {
                                        IconButton(onClick = { DownloadCenter.resume(t.resourceId) }) { Icon(Icons.Filled.PlayArrow, null) }
                                    }
                                    DownloadCenter.Status.DONE -> {
                                        TextButton(onClick = OpenTaskAction(ctx, t)) { Text("打开") }
                                    }
                                }
                                // Cancel is hidden once a task is DONE. Delete is offered for
                                // every status.
                                if (t.status != DownloadCenter.Status.DONE) {
                                    IconButton(onClick = { DownloadCenter.cancel(t.resourceId, ctx) }) { Icon(Icons.Filled.Close, null) }
                                }
                                IconButton(onClick = { DownloadCenter.deleteFile(t.resourceId, ctx) }) {
                                    Icon(Icons.Filled.Delete, null, tint = Danger)
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                            // This assumes percent is on a 0–100 scale, so 45 becomes 0.45 of the
                            // bar.
                            LinearProgressIndicator(
                                progress = { t.percent / 100f },
                                modifier = Modifier.fillMaxWidth().height(2.dp),
                            )
                            Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                horizontalArrangement = Arrangement.SpaceBetween) {
                                // Speed is an integer count of bytes per second, so the KB branch
                                // uses integer division. For example, 1536 gives "1 KB/s", 3145728
                                // gives "3.00 MB/s", and zero or less gives an empty string, so no
                                // speed is shown.
                                val speedStr = when {
                                    t.speed >= 1024 * 1024            -> "%.2f MB/s".format(t.speed / (1024.0 * 1024.0))
                                    t.speed >= 1024                   -> "${t.speed / 1024} KB/s"
                                    t.speed > 0                       -> "${t.speed} B/s"
                                    else                              -> ""
                                }
                                // The speed > 0 check avoids dividing by zero, and the bytes check
                                // skips the estimate once nothing is left. For example, 10485760
                                // remaining bytes at 1048576 B/s gives 10, which is shown as "剩 10
                                // 秒".
                                val eta = if (t.speed > 0 && t.bytesTotal > t.bytesDone) {
                                    " · 剩 " + etaText((t.bytesTotal - t.bytesDone) / t.speed)
                                } else ""
                                // A typical result is "45% · 剩 10 秒  1.00 MB/s". The two spaces
                                // before the speed are added only when a speed string exists.
                                Text("${t.percent}%$eta${if (speedStr.isNotEmpty()) "  $speedStr" else ""}",
                                    style = MaterialTheme.typography.labelSmall)
                                // The file extension from Parsers.extension is shown right-aligned
                                // against the progress text.
                                Text(Parsers.extension(t.filename), style = MaterialTheme.typography.labelSmall, color = Neutral.Slate500,
                                     maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
                item { Spacer(Modifier.height(8.dp)) }
            }
            // The loading and empty states cover only the server section. Local tasks above are
            // shown even while the history is still loading.
            if (loading) item { LoadingBox() }
            else if (serverRecords.isEmpty()) item { EmptyBox("暂无下载记录") }
            else items(serverRecords, key = { "r${it.id}" }) { d ->
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                     modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(d.resourceName, style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium,
                                maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // listOfNotNull drops a missing format, so the meta line joins only
                            // the parts present, with " · " between them.
                            Text(listOfNotNull(d.format?.uppercase(), Parsers.formatSize(d.fileSize), Parsers.timeAgo(d.downloadedAt))
                                .joinToString(" · "),
                                style = MaterialTheme.typography.labelSmall, color = Neutral.Slate500)
                        }
                        // A record with a resourceId can be queued again. The format falls back to
                        // "txt" when the record has none.
                        if (d.resourceId != null) {
                            Button(
                                onClick = {
                                    DownloadCenter.enqueue(
                                        resourceId = d.resourceId,
                                        title = d.resourceName,
                                        format = d.format ?: "txt",
                                        ctx = ctx,
                                    )
                                },
                                shape = RoundedCornerShape(8.dp),
                            ) {
                                Icon(Icons.Filled.CloudDownload, null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(4.dp))
                                Text("再次下载", style = MaterialTheme.typography.labelSmall)
                            }
                        } else {
                            // Without a resourceId, the record gets a disabled "已删除" button with a
                            // no-op click, so the row keeps the same layout.
                            Button(onClick = {}, enabled = false, shape = RoundedCornerShape(8.dp)) {
                                Text("已删除", style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
        }
        }
    }
}
