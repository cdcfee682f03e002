/*
 * Shows the signed-in user's agreement-signing records, loaded once from the server when the
 * screen first composes. The JSON reply is parsed into ConsentItem rows kept in Compose state, and
 * the body switches between a loading box, an empty box and a card list based on that state.
 * agreementName turns type codes into display titles.
 */
package cn.garrivel.mts.ui.screens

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.ui.EmptyBox
import cn.garrivel.mts.ui.LoadingBox
import cn.garrivel.mts.ui.ScreenHeader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

@Composable fun ConsentsScreen(onBack: () -> Unit) {
    var items: List<ConsentItem> by remember { mutableStateOf(emptyList()) }; var loading by remember { mutableStateOf(true) }
    // LaunchedEffect(Unit) runs only on first composition. runCatching turns any request or parse
    // failure into the empty state, because items is left untouched. A missing "items" array also
    // yields an empty list, and entries that aren't objects are dropped by mapNotNull. Missing
    // fields fall back to 0 or "". loading is cleared whether or not the fetch succeeded.
    LaunchedEffect(Unit) { loading = true; runCatching { JSONObject(Api.get("/api/me/consents")).optJSONArray("items")?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { o -> ConsentItem(o.optLong("id"), o.optString("type"), o.optString("version"), o.optLong("signed_at"), o.optString("ip_address")) } } } ?: emptyList() }.onSuccess { items = it }; loading = false }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The count reads 0 while loading, since items is still empty then.
        ScreenHeader("已同意的协议", "共 ${items.size} 条", onBack)
        // loading is checked first so the empty message never shows before the fetch has finished.
        when {
            loading -> LoadingBox("协议记录加载中…")
            items.isEmpty() -> EmptyBox("暂无协议签署记录")
            else -> LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(items, key = { it.id }) {
                // Rows are keyed by id, so ids must be unique within the list.
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface), shape = MaterialTheme.shapes.medium) {
                    Column(Modifier.padding(12.dp)) {
                        Text(agreementName(it.type), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                        // signedAt is read as epoch milliseconds in the device time zone, so a
                        // missing signed_at of 0 shows as 1970-01-01 08:00 in UTC+8.
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { Text("版本 ${it.version}", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant); Text("·", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant); Text(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(it.signedAt)), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        if (it.ip.isNotBlank()) Text("IP: ${it.ip}", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            } }
        }
    }
}

/**
 * Unknown codes are shown as the raw type string.
 */
private fun agreementName(type: String) = when (type) { "play_eula" -> "服务器游玩许可协议"; "privacy" -> "个人信息保护政策"; else -> type }
