/*
 * Shows a server status summary read from a shared MutableState: a header with an online dot,
 * three equal-width stats, and an address line with a refresh action that launches
 * refreshServerStatus with the same state in the caller's scope.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.ServerStatus
import cn.garrivel.mts.ui.Success
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every read uses status.value!!, so this must only be composed while the state holds a non-null
 * ServerStatus.
 */
@Composable
internal fun ServerStatusCard(status: MutableState<ServerStatus?>, scope: CoroutineScope) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(9.dp).clip(CircleShape).background(if (status.value!!.online) Success else Color(0xFFB0BAC5)))
        Spacer(Modifier.width(8.dp))
        Text("服务器状态", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Takes the leftover width, pushing the online/offline label to the right edge.
        Spacer(Modifier.weight(1f))
        Text(if (status.value!!.online) "在线" else "离线", color = if (status.value!!.online) Success else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.Top) {
        // Players show as online/max, so 3 of 20 gives 3/20.
        StatItem("玩家", "${status.value!!.playersOnline}/${status.value!!.playersMax}", Modifier.weight(1f))
        StatItem("版本", status.value!!.version.ifBlank { "-" }, Modifier.weight(1f))
        // A latency of 0 or less shows a dash, while 45 gives 45ms.
        StatItem("延迟", if (status.value!!.latency > 0) "${status.value!!.latency}ms" else "-", Modifier.weight(1f))
    }
    Spacer(Modifier.height(6.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // When addressHidden is set, the address is replaced by a notice that it is visible after
        // login.
        Text(if (status.value!!.addressHidden) "地址登录后可见" else status.value!!.address, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        // The coroutine's lifetime follows the caller's scope, not this composable.
        Text("刷新", modifier = Modifier.clickable { scope.launch { refreshServerStatus(status) } }, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
    }
}
