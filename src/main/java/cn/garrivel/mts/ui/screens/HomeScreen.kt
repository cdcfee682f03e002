/*
 * Builds the home screen: it fetches hero images, announcements, server status and resources into
 * local Compose state, then shows them as one pull-to-refresh lazy list. load() fills that state
 * and reloadHome() wraps it for the refresh gesture. Child items never change data directly. They
 * get callbacks that write detailAnn, pendingResource, agreement, pinnedDismissed or status back
 * into this screen. A non-null detailAnn or pendingResource then shows a dialog. A download starts
 * only after the agreement dialog is confirmed, which calls DownloadCenter.start.
 */
package cn.garrivel.mts.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.Announcement
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.DownloadCenter
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.data.ResourceItem
import cn.garrivel.mts.data.ServerStatus
import cn.garrivel.mts.ui.RefreshableBox
import cn.garrivel.mts.ui.SectionCard
import cn.garrivel.mts.ui.SessionUiState
import cn.garrivel.mts.ui.SessionViewModel
import cn.garrivel.mts.ui.Navy
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/** 首页：展示公告、服务器状态与资源；资源下载前需确认用户协议。 */
@Composable
fun HomeScreen(
    session: SessionViewModel,
    onOpenGuide: () -> Unit,
    onOpenMap: () -> Unit,
    onOpenLogin: () -> Unit,
    onOpenResources: () -> Unit,
    onOpenForm: (Long) -> Unit,
    onOpenForms: () -> Unit,
    onOpenFeedback: () -> Unit,
) {
    // Used for the download toast and DownloadCenter, and passed on to ActionsItem.
    val context = LocalContext.current
    // Coroutines launched here belong to the composition, so a load in progress is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // All screen state uses plain remember, so it lasts across recompositions but starts over when
    // this composable enters composition again.
    var heroImages by remember { mutableStateOf<List<String>>(emptyList()) }
    var announcements by remember { mutableStateOf<List<Announcement>>(emptyList()) }
    var status by remember { mutableStateOf<ServerStatus?>(null) }
    var resources by remember { mutableStateOf<List<ResourceItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var detailAnn by remember { mutableStateOf<Announcement?>(null) }
    var pendingResource by remember { mutableStateOf<ResourceItem?>(null) }
    var agreement by remember { mutableStateOf<String?>(null) }
    // Starts from the shared SessionUiState value. Later dismissals change only this local copy.
    var pinnedDismissed by remember { mutableStateOf(SessionUiState.pinnedDismissed) }

    // 各接口单独容错；只有资源请求失败且没有任何首页内容时才提示错误
    suspend fun load() {
        // Clearing loadError first means a retry or refresh removes a stale message before the new
        // attempt.
        loading = true; loadError = null
        // A failed call is swallowed and leaves the earlier value in place. On refresh, old
        // content stays visible; on the first load it stays empty or null.
        runCatching { heroImages = Parsers.heroImages(Api.get("/api/hero-images")) }
        runCatching { announcements = Parsers.announcements(Api.get("/api/announcements")) }
        runCatching { status = Parsers.serverStatus(Api.get("/api/server-status")) }
        // take(3) keeps only the first three resources, so 10 returned items show as 3. The
        // failure check reads images and announcements after this pass has updated them. The error
        // therefore appears only when both are empty, whatever the server status result was.
        runCatching { resources = Parsers.resources(Api.get("/api/resources")).take(3) }.onFailure { if (heroImages.isEmpty() && announcements.isEmpty()) loadError = "加载失败，请检查网络后重试" }
        // Reached even when every call failed, because each runCatching absorbs its exception.
        loading = false
    }

    // The Unit key runs the first load once each time the screen enters composition.
    LaunchedEffect(Unit) { load() }
    LaunchedEffect(session.loggedIn) { }

    // The refreshing flag drops refresh gestures while a refresh is running. The error item's
    // retry calls load() directly and does not set this flag.
    fun reloadHome() {
        if (refreshing) return
        scope.launch {
            refreshing = true
            load()
            refreshing = false
        }
    }
    // If several announcements are pinned, only the first in list order appears in the banner. It
    // is still listed again in the announcements card.
    val pinned = announcements.firstOrNull { it.pinned }
    RefreshableBox(refreshing = refreshing, onRefresh = { reloadHome() }, modifier = Modifier.fillMaxSize()) {
        LazyColumn(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentPadding = PaddingValues(bottom = 24.dp)) {
            item {
                // Falls back from displayName to playerNickname only when displayName is blank,
                // not when it is null. For example, a displayName of "  " with nickname "abc"
                // gives "abc", while a null displayName gives "".
                HomeHeader(session.loggedIn, session.displayName?.let { it.ifBlank { session.playerNickname ?: "" } } ?: "")
            }
            if (pinned != null && !pinnedDismissed) item {
                PinnedItem(pinned, { detailAnn = it }, { pinnedDismissed = it })
            }
            // load() sets loading too, so the spinner also shows during pull-to-refresh.
            if (loading) item {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
            loadError?.let { err -> item { ErrorItem(err) { scope.launch { load() } } } }
            if (heroImages.isNotEmpty()) item { HeroItem(heroImages) }
            // StatusItem gets a setter so it can replace the status shown here.
            status?.let { st -> item { StatusItem(st, scope) { status = it } } }
            item { ActionsItem(onOpenGuide, onOpenMap, onOpenForms, onOpenResources, context, onOpenFeedback) }
            // Reading the state once into a val lets the item lambda capture that list.
            val anns = announcements
            if (anns.isNotEmpty()) item { AnnouncementsItem(anns, { detailAnn = it }) }
            // ResourcesItem gets setters for both the chosen resource and the agreement text.
            // Until agreement is non-blank, the confirmation dialog shows a loading placeholder.
            if (resources.isNotEmpty()) item { ResourcesItem(onOpenResources, resources, session, onOpenLogin, scope, { pendingResource = it }, { agreement = it }) }
            item {
                Text(
                    "数据来源：MTS Server · site.example",
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
        }
    }

    // Shown whenever detailAnn is set, from either the pinned banner or the announcements card.
    // Both dismissing and the close button clear it.
    detailAnn?.let { a ->
        AlertDialog(
            onDismissRequest = { detailAnn = null },
            confirmButton = { TextButton(onClick = { detailAnn = null }) { Text("关闭") } },
            title = { Text(a.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
            text = {
                Column(modifier = Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState()).padding(top = 4.dp)) {
                    // Time is shown relative to now, in the same format as the list rows.
                    Text(Parsers.timeAgo(a.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    Spacer(Modifier.height(10.dp))
                    Text(a.content, fontSize = 14.sp, lineHeight = 21.sp)
                }
            },
        )
    }

    // 资源下载前的用户协议确认弹窗
    pendingResource?.let { item ->
        AlertDialog(
            onDismissRequest = { pendingResource = null },
            title = { Text("用户协议") },
            text = {
                Text(
                    text = agreement?.takeIf { it.isNotBlank() } ?: "加载中…",
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    DownloadCenter.start(context, item.id, item.filename)
                    Toast.makeText(context, "已开始下载，可在「我的 → 我的下载记录」查看进度", Toast.LENGTH_SHORT).show()
                    pendingResource = null
                }) { Text("同意并下载") }
            },
            dismissButton = {
                TextButton(onClick = { pendingResource = null }) { Text("取消") }
            },
        )
    }
}

/**
 * Gradient top bar with the app title, and the user's name on the right when one is available.
 */
@Composable
private fun HomeHeader(loggedIn: Boolean, name: String) {
    // statusBarsPadding sits inside the gradient background, so the colour runs under the status
    // bar while the text is pushed below it.
    Box(modifier = Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Navy, Color(0xFF16466F)))).statusBarsPadding().padding(horizontal = 16.dp, vertical = 18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("MTS 方块资料集", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("Minecraft 服务器资料与资源站", color = Color.White.copy(alpha = 0.72f), fontSize = 12.sp)
            }
            // The name shows only when logged in and non-blank. Its width is capped at 120dp and
            // ends in an ellipsis, so a long name can't squeeze the title column.
            if (loggedIn && name.isNotBlank()) Text(name, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 120.dp))
        }
    }
}

/**
 * Value sits above its smaller label, and the caller's modifier goes on the outer column.
 */
@Composable
internal fun StatItem(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(value, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}

@Composable
internal fun QuickEntry(title: String, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clipping before clickable keeps the ripple inside the rounded corners. The padding comes
    // after clickable, so it is part of the touch area.
    Column(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).clickable { onClick() }.padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A fixed 42dp tile keeps every entry's icon area the same size whatever the title length.
        Box(modifier = Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = title, modifier = Modifier.size(21.dp), tint = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.height(6.dp))
        Text(title, fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
    }
}

/**
 * 置顶公告横幅：点标题看详情，点 ✕ 本次登录内隐藏（回调传 true）。
 */
@Composable
private fun PinnedItem(ann: Announcement, onOpen: (Announcement) -> Unit, onHide: (Boolean) -> Unit) {
    // The whole row is clickable and opens the detail dialog. The background is applied after
    // clipping, so it fills the rounded shape.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.primaryContainer).clickable { onOpen(ann) }.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("置顶", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets the title take the leftover space and ellipsize, so the close mark stays
        // visible.
        Text(ann.title, modifier = Modifier.weight(1f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // This clickable sits on a child, so tapping ✕ is handled here and does not also open the
        // announcement.
        Text("✕", modifier = Modifier.clickable { onHide(true) }.padding(start = 10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}

/**
 * 加载失败提示与重试按钮。
 */
@Composable
private fun ErrorItem(message: String, onRetry: () -> Unit) {
    // The message and retry button are centred in a padded full-width column.
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onRetry) { Text("重试") }
    }
}

/**
 * 首页大图：横向滑动，图片按地址由 Coil 加载。
 */
@Composable
private fun HeroItem(images: List<String>) {
    // Padding comes after horizontalScroll, so it scrolls with the images instead of staying fixed
    // at the edges.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp)) {
        // The index is shifted by one, so the first image is described as image 1.
        images.forEachIndexed { i, url ->
            AsyncImage(
                model = url,
                contentDescription = "首页图片 ${i + 1}",
                modifier = Modifier.padding(end = 8.dp).size(width = 300.dp, height = 150.dp).clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * 公告列表卡片：每行标题 + 相对时间，点开看详情。
 */
@Composable
private fun AnnouncementsItem(anns: List<Announcement>, onOpen: (Announcement) -> Unit) {
    // Every announcement is drawn with no cap. All rows sit inside one lazy item, so they are
    // composed together.
    SectionCard(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), title = "公告") {
        anns.forEach { a ->
            Row(Modifier.fillMaxWidth().clickable { onOpen(a) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) keeps the relative time on screen by letting long titles ellipsize.
                Text(a.title, modifier = Modifier.weight(1f), fontSize = 13.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(Parsers.timeAgo(a.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
        }
    }
}
