/*
 * Holds shared shop UI pieces: a Toast helper usable from any thread, status labels, empty and
 * error placeholders, and the two tab bodies for a user's prizes and the draw pool. The tabs are
 * stateless. They receive already-loaded lists, a busy flag and callbacks, so loading and the
 * verify, recycle and purchase requests stay with the caller. MyPrizesTab stacks three sections in
 * one LazyColumn. Each section has a title, an empty hint when its list is empty, then one card
 * per entry.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cn.garrivel.mts.data.InventoryItem
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.data.PointLog
import cn.garrivel.mts.data.Redemption
import cn.garrivel.mts.ui.EmptyBox
import cn.garrivel.mts.ui.LoadingBox

/** 短提示（Toast）；协程里网络请求后也可调用，统一切到主线程弹出。 */
internal fun Context.popup(text: String) =
    ContextCompat.getMainExecutor(this).execute { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }

// 兑换 / 物品状态的中文名；未知状态原样显示
private fun prizeStatus(status: String) = when (status) {
    "pending" -> "待审核"
    "approved", "used" -> "已使用"
    "rejected" -> "已拒绝"
    "recycled" -> "已回收"
    "verifying" -> "核销审核中"
    "unused" -> "未使用"
    else -> status
}

/** 空列表提示；刷新进行中时显示转圈。 */
@Composable
internal fun EmptyView(text: String, loading: MutableState<Boolean>) {
    // Only the loading flag decides what is shown. While it is true, the spinner replaces the text
    // even for a list already known to be empty. Reading value here makes the view recompose when
    // the flag changes.
    if (loading.value) LoadingBox() else EmptyBox(text)
}

/** 加载失败：错误信息 + 重试。 */
@Composable
internal fun ErrorView(message: String, onRetry: () -> Unit) {
    // The column fills the available space and centres the message and the retry button, which
    // only calls onRetry.
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        Text(message, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        Button(onClick = onRetry) { Text("重试") }
    }
}

/**
 * Gives every entry the same look: full width, small outer margins, and a rounded surface with
 * inner padding around the content.
 */
@Composable
private fun PrizeCard(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp), RoundedCornerShape(12.dp),
        MaterialTheme.colorScheme.surface) { Column(Modifier.padding(12.dp)) { content() } }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, Modifier.padding(start = 14.dp, top = 12.dp, bottom = 4.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

/** 我的抽卡：我的物品（核销 / 回收）、兑换记录、积分明细。 */
@Composable
internal fun MyPrizesTab(
    inventory: List<InventoryItem>,
    redemptions: List<Redemption>,
    logs: List<PointLog>,
    busy: Boolean,
    onVerify: (InventoryItem) -> Unit,
    onRecycle: (InventoryItem) -> Unit,
) {
    // Each section adds its title unconditionally, and the EmptyBox only when its list is empty.
    // items() adds nothing for an empty list, so exactly one of the two shows under each title.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        item { SectionTitle("我的物品") }
        if (inventory.isEmpty()) item { EmptyBox("暂无物品") }
        items(inventory) { item ->
            PrizeCard {
                Text(item.itemName, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // The status goes through prizeStatus, so "approved" and "used" read as the same
                // label and an unknown status is shown raw.
                Text("${item.cost} 积分 · ${prizeStatus(item.status)} · ${Parsers.timeAgo(item.createdAt)}",
                    fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp, Alignment.End)) {
                    // Every card shares the one busy flag. While any request runs, the buttons on
                    // all cards are disabled, not just the clicked one.
                    OutlinedButton({ onRecycle(item) }, enabled = !busy) { Text("回收") }
                    Button({ onVerify(item) }, enabled = !busy) { Text("核销") }
                }
            }
        }
        item { SectionTitle("兑换记录") }
        if (redemptions.isEmpty()) item { EmptyBox("暂无兑换记录") }
        items(redemptions) { r ->
            PrizeCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(r.itemName, Modifier.weight(1f), fontSize = 13.5.sp)
                    // Redemptions show their status on the right of the name, while inventory
                    // items show it inline in the detail line.
                    Text(prizeStatus(r.status), fontSize = 12.sp, color = MaterialTheme.colorScheme.secondary)
                }
                Text("${r.cost} 积分 · ${Parsers.timeAgo(r.createdAt)}", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        item { SectionTitle("积分明细") }
        if (logs.isEmpty()) item { EmptyBox("暂无积分记录") }
        items(logs) { log ->
            PrizeCard {
                // An amount of 0 falls into the else branch, so it prints as "0" in the error
                // colour.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(log.reason, Modifier.weight(1f), fontSize = 13.sp)
                    // 收入带 + 号，支出本身为负数
                    Text(if (log.amount > 0) "+${log.amount}" else "${log.amount}", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        color = if (log.amount > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                }
                // Each log's time is shown relative via Parsers.timeAgo, as in the other two
                // sections.
                Text(Parsers.timeAgo(log.createdAt), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** 命运卡片：显示当前积分，抽取交给 onPurchase。 */
@Composable
internal fun FatePoolTab(userPoints: Int, onPurchase: () -> Unit) {
    // The button is always enabled. Whether a draw is allowed for the shown points is left to
    // onPurchase.
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        Text("命运卡片", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("当前积分：$userPoints", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onPurchase) { Text("抽取命运卡片") }
    }
}
