/*
 * Shows a searchable three-column grid of downloadable files fetched from the server, and puts
 * each download behind login and an agreement dialog. The list loads once on entry and again on
 * pull-to-refresh, both times sorted by rank. A keyword filter is reapplied on every recomposition
 * without refetching. Tapping a tile either routes to login or sets the pending item, which opens
 * a dialog whose text is fetched asynchronously. Confirming hands the item's id and filename to
 * the download center, and the pending item is the only state linking the grid to the dialog.
 */
package cn.garrivel.mts.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.DownloadCenter
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.data.ResourceItem
import cn.garrivel.mts.ui.EmptyBox
import cn.garrivel.mts.ui.LoadingBox
import cn.garrivel.mts.ui.RefreshableBox
import cn.garrivel.mts.ui.ScreenHeader
import cn.garrivel.mts.ui.SessionViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Resources grid. Download requires login + agreement. */
@Composable
fun ResourcesScreen(session: SessionViewModel, onOpenLogin: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the full sorted list as last loaded; the filtered view is derived from it on each
    // recomposition rather than stored.
    var all by remember { mutableStateOf<List<ResourceItem>>(emptyList()) }
    var keyword by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    // Non-null while the agreement dialog is shown; setting it back to null closes the dialog.
    var pending by remember { mutableStateOf<ResourceItem?>(null) }
    // An empty value makes the dialog show loading text, and a failed fetch also leaves it empty,
    // so the loading text stays.
    var agreement by remember { mutableStateOf("") }

    // Asks for login first; otherwise opens the confirm dialog and loads the agreement text
    fun requestDownload(item: ResourceItem) {
        if (!session.loggedIn) { onOpenLogin(); return }
        // The agreement is cleared so the dialog shows the loading text, not an earlier copy,
        // until this fetch returns.
        pending = item; agreement = ""
        scope.launch {
            // Any network or parse failure yields an empty string, as does a response without a
            // content field.
            agreement = runCatching {
                JSONObject(Api.get("/api/download-agreement")).optString("content")
            }.getOrDefault("")
        }
    }

    LaunchedEffect(Unit) {
        loading = true
        // A failed load becomes an empty list, shown as the empty state. Items without rankNo sort
        // as 999, so ranks 2, null and 1 order as 1, 2, null, and the stable sort keeps server
        // order among ties.
        all = runCatching { Parsers.resources(Api.get("/api/resources")) }.getOrDefault(emptyList()).sortedBy { it.rankNo ?: 999 }
        loading = false
    }
    // Case-insensitive substring match on the filename; a blank or whitespace-only keyword shows
    // every item.
    val shown = all.filter { keyword.isBlank() || it.filename.contains(keyword, true) }

    var refreshing by remember { mutableStateOf(false) }
    // The guard ignores a second pull while a refresh is still running.
    RefreshableBox(refreshing, onRefresh = { if (!refreshing) scope.launch {
        refreshing = true; loading = true
        // Unlike the first load, a failed refresh keeps the current list instead of clearing it.
        runCatching { Parsers.resources(Api.get("/api/resources")).sortedBy { it.rankNo ?: 999 } }.onSuccess { all = it }
        loading = false; refreshing = false
    } }, Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenHeader("资源下载", "共 ${all.size} 个文件")
        OutlinedTextField(value = keyword, onValueChange = { keyword = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            placeholder = { Text("搜索资源") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true, shape = RoundedCornerShape(12.dp))
        when {
            loading -> LoadingBox("资源加载中…")
            // The message separates having no data at all from having no match for the search
            // text.
            shown.isEmpty() -> EmptyBox(if (keyword.isBlank()) "暂无资源" else "没有找到匹配的资源")
            else -> LazyVerticalGrid(columns = GridCells.Fixed(3), contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys by id so tiles keep their identity when filtering or refreshing reorders
                // them; Compose requires these ids to be unique in the list.
                items(shown, key = { it.id }) { r ->
                    val ex = r.filename.substringAfterLast('.', "").lowercase()
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface).clickable {
                        requestDownload(r)
                    }.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The badge is capped at five characters, so an extension such as
                        // "markdown" shows as "MARKD".
                        Text(ex.uppercase().take(5), fontSize = 10.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.height(4.dp))
                        Text(r.filename, fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.height(2.dp))
                        Text("${r.downloads} 下载", fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
    } // RefreshableBox

    // Dismissing, cancelling and confirming all clear pending, and only confirming starts the
    // download.
    pending?.let { item ->
        AlertDialog(onDismissRequest = { pending = null },
            confirmButton = { TextButton(onClick = {
                DownloadCenter.start(ctx, item.id, item.filename)
                Toast.makeText(ctx, "已开始下载，可在「我的 → 我的下载记录」查看进度", Toast.LENGTH_SHORT).show()
                pending = null
            }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("取消") } },
            title = { Text("下载协议") },
            text = { Text(if (agreement.isBlank()) "加载中…" else agreement, modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), fontSize = 13.sp, lineHeight = 20.sp) }
        )
    }
}
