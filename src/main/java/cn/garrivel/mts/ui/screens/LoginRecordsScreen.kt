/*
 * Shows the current account's login history from the server, with pull-to-refresh.
 * LoginRecordsScreen keeps the record list and separate loading and refreshing flags in remembered
 * state. The first composition and each refresh both call load, which fetches and parses the
 * records and replaces the list. Each record becomes a card through LoginRecordItem, and
 * ClientBadge labels its client type.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.LoginRecord
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.ui.EmptyBox
import cn.garrivel.mts.ui.LoadingBox
import cn.garrivel.mts.ui.Pill
import cn.garrivel.mts.ui.RefreshableBox
import cn.garrivel.mts.ui.ScreenHeader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun LoginRecordsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val records = remember { mutableStateOf<List<LoginRecord>>(emptyList()) }
    // Starts true so that the first frame shows the loading box, not the empty message, before the
    // first fetch returns.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) {
        loading.value = true
        load(records, ctx)
        loading.value = false
    }

    RefreshableBox(
        refreshing = refreshing.value,
        onRefresh = {
            if (refreshing.value) return@RefreshableBox
            scope.launch {
                // Refresh uses its own flag, not loading, so the current list stays on screen
                // during a refresh instead of being replaced by the loading box.
                refreshing.value = true
                load(records, ctx)
                refreshing.value = false
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
        ) {
            // The count comes from the list in memory, so it reads 0 until the first load
            // succeeds.
            ScreenHeader("登录记录", subtitle = "最近 ${records.value.size} 次 · 永久保留", onBack = onBack)
            if (loading.value) {
                LoadingBox("登录记录加载中…")
            } else if (records.value.isEmpty()) {
                EmptyBox("还没有登录记录")
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by id lets Compose keep each row's identity across refreshes.
                    // LazyColumn rejects duplicate keys, so ids must be unique in each response.
                    items(records.value, key = { it.id }) { r -> LoginRecordItem(r) }
                }
            }
        }
    }
}

// A failure is told in a toast; the list keeps its previous value.
private suspend fun load(records: MutableState<List<LoginRecord>>, ctx: Context) {
    runCatching {
        // Network errors and parse errors both end in onFailure. The query asks the server for at
        // most 100 records.
        Parsers.loginRecords(Api.get("/api/me/login-logs?limit=100"))
    }.onSuccess { records.value = it }.onFailure { ctx.popup("登录记录加载失败：${it.message}") }
}

@Composable
fun ClientBadge(client: String) {
    // Only "app" and "web-mobile" get their own labels. Any other value falls back to the third
    // label.
    when (client) {
        "app" -> Pill("App", Color(0xFF123C69), Color(0xFFDCEBFF))
        "web-mobile" -> Pill("手机网页", Color(0xFF4A5563), Color(0xFFEDF1F6))
        else -> Pill("网页端", Color(0xFF4A5563), Color(0xFFEDF1F6))
    }
}

/**
 * One login: client badge and time on the first line, then IP and the browser or device string.
 */
@Composable
private fun LoginRecordItem(r: LoginRecord) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface), shape = MaterialTheme.shapes.medium) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ClientBadge(r.client)
                // createdAt is read as epoch milliseconds and shown in the device's default time
                // zone. For example, 0 shows as 1970-01-01 08:00 in UTC+8. A new formatter is
                // built for each item each time it composes.
                Text(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(r.createdAt)),
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            }
            // Blank IP and user-agent values are skipped, so no empty line is shown. The user
            // agent is capped at two lines and ends with an ellipsis.
            if (r.ip.isNotBlank()) Text("IP: ${r.ip}", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (r.userAgent.isNotBlank()) Text(r.userAgent, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
