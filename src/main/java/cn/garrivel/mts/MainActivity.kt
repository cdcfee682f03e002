/*
 * Builds the app's single-activity Compose UI: the activity picks a starting route from the
 * launching link and passes it to the app entry composable. AppRoot hosts a navigation graph of
 * named routes inside a scaffold whose bottom bar appears only while a tab route is on top. Every
 * route object gets the same NavHostController, and several also get one shared SessionViewModel.
 * Tab taps go through navigateToTab, which keeps one entry per tab and saves each tab's state when
 * leaving it.
 */
package cn.garrivel.mts

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.zIndex
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import cn.garrivel.mts.ui.AppEntry
import cn.garrivel.mts.ui.MtsTheme
import cn.garrivel.mts.ui.SessionViewModel

/**
 * Decides the first route from the launching intent and sets the Compose content.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 从重置密码链接 <站点>/reset/<token> 打开时直接进入重置页
        val segments = intent?.data?.pathSegments.orEmpty()
        // Only a path of exactly two segments starting with "reset" counts. For example,
        // /reset/abc gives ["reset","abc"] and the route "reset/abc", which the "reset/{token}"
        // destination matches with token "abc". Plain /reset, a longer path or an intent with no
        // data falls back to "home".
        val startRoute = if (segments.size == 2 && segments[0] == "reset") "reset/${segments[1]}" else "home"
        setContent { MtsTheme { AppEntry(startRoute) } }
    }
}

/** 底栏的一个标签页。 */
data class Tab(val route: String, val label: String, val icon: ImageVector)

/**
 * The list order is the order of the bottom bar items. Each route must match a destination
 * registered in AppRoot, because showBar and item selection compare against these strings.
 */
private val TABS = listOf(
    Tab("home", "首页", Icons.Outlined.Home),
    Tab("resources", "资源", Icons.Outlined.FolderOpen),
    Tab("shop", "积分兑换", Icons.Outlined.CardGiftcard),
    Tab("center", "我的", Icons.Outlined.Person),
)

/**
 * startRoute becomes the NavHost start destination, so it must name or match a registered route.
 */
@Composable
fun AppRoot(startRoute: String) {
    val nav = rememberNavController()
    // 会话 VM 取自 NavHost 外层的 ViewModelStoreOwner，各页面共用同一实例
    val session: SessionViewModel = viewModel(
        checkNotNull(LocalViewModelStoreOwner.current) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" }
    )
    val backStack by nav.currentBackStackEntryAsState()
    /**
     * For destinations with arguments this is the pattern, e.g. "reset/{token}", not the filled-in
     * path, so showBar is true only on the four tab routes.
     */
    val current = backStack?.destination?.route
    val showBar = current in TABS.map { it.route }

    Scaffold(
        // 底栏只在标签页路由上显示
        bottomBar = { if (showBar) BottomBar(nav, current) },
        // 内容只让出底部的安全区
        contentWindowInsets = WindowInsets.safeDrawing
            .only(WindowInsetsSides.Bottom),
    ) { inner ->
        NavHost(nav, startDestination = startRoute, Modifier.padding(inner)) {
            // Each destination builds its route object with the shared controller, and for some
            // the session, then invokes it with the current back-stack entry.
            composable("home") { with(HomeRoute(session, nav)) { invoke(it) } }
            composable("resources") { with(ResourcesRoute(session, nav)) { invoke(it) } }
            composable("shop") { ShopRoute(session, nav)(this, it) }
            composable("point-requests") { PointRequestRoute(session, nav)(this, it) }
            composable("center") { CenterRoute(session, nav)(this, it) }
            composable("about") { AboutRoute(nav)(this, it) }
            composable("splash") { SplashSettingsRoute(nav)(this, it) }
            composable("consents") { ConsentsRoute(nav)(this, it) }
            composable("login") { LoginRoute(session, nav)(this, it) }
            composable("register") { with(RegisterRoute(nav, session)) { invoke(it) } }
            composable("forgot") { with(ForgotRoute(nav)) { invoke(it) } }
            composable("reset/{token}", arguments = listOf(navArgument("token") { type = NavType.StringType })) { with(ResetRoute(nav)) { invoke(it) } }
            composable("map") { with(MapRoute(session, nav)) { invoke(it) } }
            composable("admin") { with(AdminRoute(session, nav)) { invoke(it) } }
            composable("guide") { with(GuideRoute(nav)) { invoke(it) } }
            composable("forms") { with(FormsRoute(session, nav)) { invoke(it) } }
            // id is typed Long, so callers navigate with a numeric path such as form/42.
            composable("form/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { with(FormRoute(nav)) { invoke(it) } }
            composable("downloads") { with(DownloadsRoute(nav)) { invoke(it) } }
            composable("login-records") { with(LoginRecordsRoute(nav)) { invoke(it) } }
            composable("feedback") { with(FeedbackRoute(nav)) { invoke(it) } }
            composable("password") { with(PasswordRoute(nav)) { invoke(it) } }
            composable("deletion") { DeletionRoute(nav)(this, it) }
            composable("settings") { SettingsRoute(nav)(this, it) }
        }
    }
}

@Composable
private fun BottomBar(nav: NavHostController, current: String?) {
    // 底栏浮在内容之上
    Surface(Modifier.zIndex(2f), tonalElevation = 3.dp) {
        NavigationBar {
            NavigationBarContent(current, nav)
        }
    }
}

@Composable
private fun RowScope.NavigationBarContent(current: String?, nav: NavHostController) {
    // An item is selected only when the top route equals its route exactly.
    TABS.forEach { tab ->
        NavigationBarItem(
            selected = current == tab.route,
            onClick = { nav.navigateToTab(tab.route) },
            icon = { Icon(tab.icon, contentDescription = null) },
            label = { Text(tab.label) },
        )
    }
}

/** 标签间切换：回到起始页之上、不重复入栈，并保存/恢复各标签的状态 */
fun NavHostController.navigateToTab(route: String) = navigate(route) {
    // Pops everything above the graph's start destination and saves the popped entries' state.
    // With "home" as start, going home → resources → shop leaves the stack as home, shop, so Back
    // from any tab returns home.
    popUpTo(graph.findStartDestination().id) { saveState = true }
    // Tapping the tab already on top does not push a second copy.
    launchSingleTop = true
    // Returning to a tab restores the state saved when it was popped, rather than starting fresh.
    restoreState = true
}
