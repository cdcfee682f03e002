/*
 * Builds the signed-in points shop screen, with a balance and check-in card, three tabs, and
 * confirmation dialogs for redeeming, recycling, verifying and admin review. All state lives in
 * remembered holders inside ShopScreen. load() and loadPendingReviews() fill these holders from
 * the Api, and the composition reads them back. Each user action follows the same order: a tap
 * stores the target in a nullable holder, and a non-null holder shows its AlertDialog. Confirming
 * clears the holder, sets busy, posts to the Api, and calls load() on success. BalanceCard and
 * ShopItemCard keep no state and only render the values and callbacks they are given.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.InventoryItem
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.data.PointLog
import cn.garrivel.mts.data.Redemption
import cn.garrivel.mts.data.ShopData
import cn.garrivel.mts.data.ShopItem
import cn.garrivel.mts.ui.LoadingBox
import cn.garrivel.mts.ui.RefreshableBox
import cn.garrivel.mts.ui.SessionViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 积分商城页：商城、签到、兑换、回收、核销与管理员兑换审核
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShopScreen(session: SessionViewModel, onOpenLogin: () -> Unit, onOpenPointRequests: () -> Unit = {}) {
    // Captured here so that the coroutines launched from the dialogs and the check-in handler can
    // call popup on it after the click has returned.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the first successful shop fetch, and reset to null on logout; the when below uses
    // null to decide between spinner, error view and tab content.
    val shop = remember { mutableStateOf<ShopData?>(null) }
    val logs = remember { mutableStateOf(emptyList<PointLog>()) }
    val redemptions = remember { mutableStateOf(emptyList<Redemption>()) }
    val inventory = remember { mutableStateOf(emptyList<InventoryItem>()) }
    // Only load() sets this, and it shows a spinner only while shop is still null, so a reload
    // over existing data keeps the current content on screen.
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val tab = remember { mutableIntStateOf(0) } // 0 商城 / 1 我的抽卡 / 2 命运卡片
    // This holder and the next two double as dialog switches: a non-null value shows the matching
    // AlertDialog further down, and setting null hides it.
    val confirming = remember { mutableStateOf<ShopItem?>(null) }
    val recycling = remember { mutableStateOf<InventoryItem?>(null) }
    val verifying = remember { mutableStateOf<InventoryItem?>(null) }
    // True while one network action runs; it disables the check-in and redeem buttons and is
    // passed to the prize tab.
    val busy = remember { mutableStateOf(false) }
    // Set only by refreshAll, which reads it to skip a pull that starts while another is still
    // running.
    val refreshing = remember { mutableStateOf(false) }

    // 管理员兑换审核
    val pendingReviews = remember { mutableStateOf(emptyList<Redemption>()) }
    // Holds the redemption id and the chosen action, where true means approve and false means
    // reject.
    val reviewing = remember { mutableStateOf<Pair<Long, Boolean>?>(null) }
    val isAdmin = session.isAdmin

    // Runs four fetches in sequence, each in its own runCatching, so one failure does not stop the
    // rest. Only a failed shop fetch sets error. If, for example, the inventory call throws,
    // inventory keeps its previous list and no message appears. loading is cleared only after all
    // four calls have finished.
    suspend fun load() {
        loading.value = true; error.value = null
        runCatching { Parsers.shopData(Api.get("/api/shop")) }.onSuccess { shop.value = it }
            .onFailure { error.value = "积分商城加载失败：${it.message}" }
        runCatching { Parsers.pointLogs(Api.get("/api/shop/records")) }.onSuccess { logs.value = it }
        // Here the assignment sits inside runCatching, so a failing fetch or parse leaves the
        // previous redemptions in place.
        runCatching { redemptions.value = Parsers.redemptions(Api.get("/api/shop/records")) }
        runCatching { Parsers.inventory(Api.get("/api/shop/inventory")) }.onSuccess { inventory.value = it }
        loading.value = false
    }

    // Returns at once for non-admins. Otherwise it keeps only entries whose status is exactly
    // "pending", and a failed call silently keeps the old list.
    suspend fun loadPendingReviews() {
        if (!isAdmin) return
        runCatching { Parsers.redemptions(Api.get("/api/admin/shop")).filter { it.status == "pending" } }
            .onSuccess { pendingReviews.value = it }
    }

    // Keyed on loggedIn, so it runs again each time the flag flips. Logout clears only shop; the
    // other lists keep their values but stay hidden behind the login prompt.
    LaunchedEffect(session.loggedIn) { if (session.loggedIn) load() else shop.value = null }
    // 管理员：每 10 秒轮询检查待审兑换
    LaunchedEffect(isAdmin) {
        if (!isAdmin) return@LaunchedEffect
        while (true) {
            loadPendingReviews()
            delay(10_000)
        }
    }

    // Refreshes shop data first and then, for admins, the pending reviews; refreshing stays true
    // across both awaited calls.
    val refreshAll: () -> Unit = {
        if (!refreshing.value) {
            scope.launch {
                refreshing.value = true
                load()
                loadPendingReviews()
                refreshing.value = false
            }
        }
    }

    RefreshableBox(refreshing = refreshing.value, onRefresh = refreshAll, modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            Text("商店", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                            Text("多 由你做主", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    },
                    navigationIcon = {},
                    actions = {
                        if (isAdmin) {
                            // Only admins get the point-requests action; the refresh button after
                            // it calls load() alone and leaves pending reviews and refreshing
                            // untouched.
                            IconButton(onClick = { onOpenPointRequests() }) { Icon(Icons.Default.Star, "积分请求") }
                        }
                        IconButton(onClick = { scope.launch { load() } }) { Icon(Icons.Default.Refresh, "刷新") }
                    },
                )
            },
        ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // A signed-out user sees only this prompt, without the balance card or tabs.
            if (!session.loggedIn) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("登录后使用抽卡", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(10.dp))
                    Button(onClick = onOpenLogin, modifier = Modifier.fillMaxWidth()) { Text("去登录") }
                }
            } else {
                val s = shop.value
                // The card appears only once shop data exists, and its trailing lambda is the
                // check-in action.
                if (s != null) BalanceCard(s, busy.value) {
                    scope.launch {
                        busy.value = true
                        // A failed check-in shows its error. busy is cleared before the reload, and
                        // load() runs only on success so the card can switch to "checked in".
                        val ok = runCatching { Api.post("/api/points/checkin", "{}") }.onSuccess {
                            context.popup("签到成功")
                        }.onFailure {
                            context.popup("签到失败：${it.message ?: "未知错误"}")
                        }.isSuccess
                        busy.value = false
                        if (ok) load()
                    }
                }
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
                    SegmentedButton(selected = tab.intValue == 0, onClick = { tab.intValue = 0 }, label = { Text("积分商城") },
                        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 3))
                    SegmentedButton(selected = tab.intValue == 1, onClick = { tab.intValue = 1 }, label = { Text("我的抽卡") },
                        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 3))
                    SegmentedButton(selected = tab.intValue == 2, onClick = { tab.intValue = 2 }, label = { Text("命运卡片") },
                        shape = SegmentedButtonDefaults.itemShape(index = 2, count = 3))
                }
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    when {
                        // Order matters here. The spinner and the error view take over only while
                        // s is null, so when an error arrives with data already loaded, the
                        // selected tab still renders.
                        loading.value && s == null -> LoadingBox()
                        error.value != null && s == null -> ErrorView(error.value!!) { scope.launch { load() } }
                        tab.intValue == 0 -> {
                            // Covers both an unloaded shop and an empty item list; the loading
                            // holder itself is passed on.
                            if (s == null || s.items.isEmpty()) {
                                EmptyView("暂无可兑换项目", loading)
                            } else LazyColumn(
                                modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp),
                            ) {
                                item {
                                    Text("积分兑换指定时长会员或对应的装扮，具体时长和价格以管理员发布的项目为准。",
                                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
                                }
                                // 管理员：待审兑换列表，行内按钮设置 reviewing 弹出确认框
                                if (isAdmin) item { Box(Modifier.padding(horizontal = 14.dp)) { PendingReviewHeader(pendingReviews) } }
                                // For admins, pending reviews are listed in the same scrolling
                                // list, below the note and above the shop items.
                                if (isAdmin) items(pendingReviews.value) { RedemptionRow(it, reviewing) }
                                // The card is enabled only while busy is false; tapping it just
                                // stages the item in confirming, which opens the redeem dialog.
                                items(s.items) { item ->
                                    ShopItemCard(item, s.balance, !busy.value) { confirming.value = item }
                                }
                            }
                        }
                        tab.intValue == 1 -> {
                            // Receives the latest lists; its callbacks only stage an inventory
                            // item for the verify or recycle dialog.
                            MyPrizesTab(
                                inventory = inventory.value,
                                redemptions = redemptions.value,
                                logs = logs.value,
                                busy = busy.value,
                                onVerify = { verifying.value = it },
                                onRecycle = { recycling.value = it },
                            )
                        }
                        tab.intValue == 2 -> {
                            FatePoolTab(
                                userPoints = s?.balance ?: 0,
                                onPurchase = {},
                            )
                        }
                    }
                }
            }
        }
    }
    }

    // The dialogs sit outside the RefreshableBox tree, and each one is present whenever its holder
    // is non-null.
    confirming.value?.let { item ->
        AlertDialog(onDismissRequest = { confirming.value = null },
            confirmButton = {
                TextButton({
                    // Cleared before launching, so the dialog closes at once and cannot send the
                    // same request twice.
                    confirming.value = null
                    scope.launch {
                        busy.value = true
                        runCatching {
                            // Builds the JSON body by string template, inserting item.id unquoted
                            // as a number, e.g. {"item_id":7}.
                            Api.post("/api/shop/redeem", """{"item_id":${item.id}}""")
                        }.onSuccess {
                            context.popup("兑换申请已提交，等待审核")
                            // load() is awaited inside the same coroutine, so busy stays true
                            // until the reload finishes; a failure skips the reload.
                            load()
                        }.onFailure {
                            context.popup("兑换失败：${it.message ?: "未知错误"}")
                        }
                        busy.value = false
                    }
                }) { Text("确认兑换") }
            },
            dismissButton = { TextButton({ confirming.value = null }) { Text("取消") } },
            title = { Text("确认兑换") },
            text = {
                Text("确定用 ${item.cost} 积分兑换「${item.name}」吗？\n\n兑换后需要等待管理员核销。",
                    fontSize = 13.sp, lineHeight = 20.sp)
            })
    }

    // The fee text is chosen from item.cost alone. A cost of 5 shows the full-refund message, and
    // a cost of 6 shows the message with the 5-point fee. The request sends only redemptionId, not
    // the inventory id.
    recycling.value?.let { item ->
        AlertDialog(onDismissRequest = { recycling.value = null },
            confirmButton = {
                TextButton({
                    recycling.value = null
                    scope.launch {
                        busy.value = true
                        runCatching {
                            Api.post("/api/shop/recycle", """{"redemption_id":${item.redemptionId}}""")
                        }.onSuccess {
                            context.popup("回收成功，积分已退还")
                            load()
                        }.onFailure {
                            context.popup("回收失败：${it.message ?: "未知错误"}")
                        }
                        busy.value = false
                    }
                }) { Text("确认回收") }
            },
            dismissButton = { TextButton({ recycling.value = null }) { Text("取消") } },
            title = { Text("确认回收") },
            text = {
                val noFee = item.cost <= 5
                Text("确定回收「${item.itemName}」吗？\n\n" + if (noFee)
                    "该物品价格不超过 5 积分，回收免手续费，将全额返还。"
                else
                    "回收会返还积分，并扣除 5 分手续费；已回收的物品不能再次使用。",
                    fontSize = 13.sp, lineHeight = 20.sp)
            })
    }

    verifying.value?.let { item ->
        AlertDialog(onDismissRequest = { verifying.value = null },
            confirmButton = {
                TextButton({
                    verifying.value = null
                    scope.launch {
                        busy.value = true
                        runCatching {
                            // Sends the inventory item's own id under the key "id", unlike
                            // recycle, which sends the redemption id.
                            Api.post("/api/shop/verify_prize", """{"id":${item.id}}""")
                        }.onSuccess {
                            context.popup("核销申请已提交，等待审核")
                            load()
                        }.onFailure {
                            context.popup("核销申请失败：${it.message ?: "未知错误"}")
                        }
                        busy.value = false
                    }
                }) { Text("确认核销") }
            },
            dismissButton = { TextButton({ verifying.value = null }) { Text("取消") } },
            title = { Text("确认核销") },
            text = {
                Text("确定申请核销「${item.itemName}」吗？\n\n提交后需要等待管理员批准，批准后该物品会自动从「我的物品」中消失。",
                    fontSize = 13.sp, lineHeight = 20.sp)
            })
    }

    // 管理员审核兑换
    reviewing.value?.let { (id, approve) ->
        AlertDialog(onDismissRequest = { reviewing.value = null },
            confirmButton = {
                TextButton({
                    // Unlike the other dialogs, this path never touches busy. On success it
                    // fetches the admin list again and applies the same pending filter as
                    // loadPendingReviews; on failure nothing is shown.
                    reviewing.value = null
                    scope.launch {
                        runCatching {
                            // Builds the path from the pair, e.g. (42, true) gives
                            // /api/admin/shop/42/approve and (42, false) gives
                            // /api/admin/shop/42/reject.
                            Api.post("/api/admin/shop/$id/${if (approve) "approve" else "reject"}")
                        }.onSuccess {
                            context.popup("已${if (approve) "通过" else "拒绝"}兑换申请")
                            if (isAdmin) {
                                runCatching { Parsers.redemptions(Api.get("/api/admin/shop")) }
                                    .onSuccess { pendingReviews.value = it.filter { r -> r.status == "pending" } }
                            }
                        }
                    }
                }) { Text(if (approve) "通过" else "拒绝", color = if (approve) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton({ reviewing.value = null }) { Text("取消") } },
            title = { Text(if (approve) "通过兑换" else "拒绝兑换", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
            text = { Text(if (approve) "通过后该物品会被标记为已使用。" else "拒绝后积分会退还给用户。", fontSize = 13.sp, lineHeight = 20.sp) })
    }
}

/**
 * Shows the balance and the check-in state from data, and leaves the actual check-in to the
 * caller's onCheckin.
 */
@Composable
private fun BalanceCard(data: ShopData, busy: Boolean, onCheckin: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth().padding(14.dp),
        shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.primary) {
        Row(modifier = Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("我的积分", color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
                Spacer(Modifier.height(2.dp))
                Text("${data.balance}", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
                Text(if (data.checkedInToday) "今日已签到" else "每日签到 +${data.dailyPoints} 积分",
                    color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp)
            }
            Button(onCheckin, shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = MaterialTheme.colorScheme.primary),
                enabled = !busy && !data.checkedInToday) {
                Icon(Icons.Default.CalendarToday, null, Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(if (data.checkedInToday) "已签到" else "签到")
            }
        }
    }
}

/**
 * Computes affordability locally. With a balance of 30 and a cost of 50, enough is false: the
 * price turns onSurfaceVariant, the label reads 积分不足, and the button is disabled even when enabled
 * is true.
 */
@Composable
private fun ShopItemCard(item: ShopItem, balance: Int, enabled: Boolean, onRedeem: () -> Unit) {
    val enough = balance >= item.cost
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.name, modifier = Modifier.weight(1f), fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
                Text("${item.cost} 积分",
                    color = if (enough) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            // isNotBlank drops whitespace-only descriptions as well, together with their spacer.
            if (item.description.isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(item.description, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.5.sp, lineHeight = 17.sp)
            }
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The fixed 96dp width keeps the button the same size whichever label it shows.
                Box(modifier = Modifier.width(96.dp)) {
                    Button(onRedeem, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                        enabled = enabled && enough) {
                        Icon(Icons.Default.CardGiftcard, null, Modifier.size(15.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(if (enough) "兑换" else "积分不足", fontSize = 12.5.sp)
                    }
                }
            }
        }
    }
}
