package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.AccountInfo
import cn.garrivel.mts.ui.Navy
import cn.garrivel.mts.ui.RefreshableBox
import cn.garrivel.mts.ui.ScreenHeader
import cn.garrivel.mts.ui.SessionViewModel
import kotlinx.coroutines.launch

// 我的：账号头部（未登录时为登录提示）与各页面入口，下拉刷新账号信息
@Composable
fun CenterScreen(
    session: SessionViewModel,
    onNeedLogin: () -> Unit,
    onOpenAdmin: () -> Unit,
    onOpenMap: () -> Unit,
    onOpenDownloads: () -> Unit,
    onOpenLoginRecords: () -> Unit,
    onOpenConsents: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenPassword: () -> Unit,
    onOpenDeletion: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    val account = remember { mutableStateOf<AccountInfo?>(null) }
    // 登录状态变化时重新读取账号；退出登录后清空
    LaunchedEffect(session.loggedIn) {
        if (session.loggedIn) loadAccount(session, refreshing, account) else account.value = null
    }
    RefreshableBox(
        refreshing = refreshing.value,
        onRefresh = { if (!refreshing.value) scope.launch { loadAccount(session, refreshing, account) } },
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState())) {
            ScreenHeader("我的")
            if (session.loggedIn) {
                Box(
                    Modifier.fillMaxWidth().padding(14.dp)
                        .background(Brush.verticalGradient(listOf(Navy, Color(0xFF16466F))), RoundedCornerShape(16.dp)),
                ) { CenterScreenSessionContent(session, account.value)() }
            } else {
                Surface(Modifier.fillMaxWidth().padding(14.dp), RoundedCornerShape(16.dp), MaterialTheme.colorScheme.surface) {
                    Box(contentAlignment = Alignment.Center) { LoginPrompt(onNeedLogin) }
                }
            }
            Surface(Modifier.fillMaxWidth().padding(horizontal = 14.dp), RoundedCornerShape(16.dp), MaterialTheme.colorScheme.surface) {
                Column {
                    if (session.loggedIn && session.isAdmin) CenterEntry("管理", Icons.Outlined.AdminPanelSettings, onOpenAdmin)
                    CenterEntry("服务器地图", Icons.Outlined.Map, onOpenMap)
                    CenterEntry("我的下载记录", Icons.Outlined.Download, onOpenDownloads)
                    // 以下页面读写当前账号，未登录时不显示
                    if (session.loggedIn) {
                        CenterEntry("登录记录", Icons.Outlined.History, onOpenLoginRecords)
                        CenterEntry("已同意的协议", Icons.Outlined.Article, onOpenConsents)
                        CenterEntry("反馈", Icons.Outlined.Feedback, onOpenFeedback)
                        CenterEntry("修改密码", Icons.Outlined.Lock, onOpenPassword)
                        CenterEntry("注销", Icons.Outlined.DeleteForever, onOpenDeletion)
                    }
                    CenterEntry("关于", Icons.Outlined.Info, onOpenAbout)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun CenterEntry(label: String, icon: ImageVector, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Text(label, modifier = Modifier.weight(1f), fontSize = 14.sp)
        Icon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
