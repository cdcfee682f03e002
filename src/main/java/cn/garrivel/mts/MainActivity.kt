package cn.garrivel.mts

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
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import cn.garrivel.mts.ui.SessionViewModel

/**
 * Each route must equal a composable route below exactly, or that tab's screen is shown without
 * the bottom bar.
 */
private val TABS = listOf(
    Tab("home", "首页", Icons.Outlined.Home),
    Tab("resources", "资源", Icons.Outlined.FolderOpen),
    Tab("shop", "积分兑换", Icons.Outlined.CardGiftcard),
    Tab("center", "我的", Icons.Outlined.Person),
)

/**
 * startRoute must be one of the routes registered in the NavHost below.
 */
@Composable
fun AppRoot(startRoute: String) {
    val nav = rememberNavController()
    // 会话 VM 取自 NavHost 外层的 ViewModelStoreOwner，各页面共用同一实例
    val session: SessionViewModel = viewModel(
        checkNotNull(LocalViewModelStoreOwner.current) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" }
    )
    val backStack by nav.currentBackStackEntryAsState()
    // This is the registered pattern, for example "form/{id}", not the filled-in path, so tab
    // checks must compare against patterns.
    val current = backStack?.destination?.route
    // Matches the route pattern by equality, so argument routes such as "reset/{token}" never show
    // the bar. A null route before the first destination is also false, which hides the bar.
    val showBar = current in TABS.map { it.route }

    Scaffold(
        // 底栏只在标签页路由上显示
        bottomBar = { if (showBar) BottomBar(nav, current) },
        // 内容只让出底部的安全区
        contentWindowInsets = WindowInsets.safeDrawing
            .only(WindowInsetsSides.Bottom),
    ) { inner ->
        NavHost(nav, startDestination = startRoute, Modifier.padding(inner)) {
            composable("home") { HomeScreen(session, nav) }
            composable("resources") { ResourcesScreen(session, nav) }
            composable("shop") { ShopScreen(session, nav) }
            composable("point-requests") { PointRequestsScreen(session, nav) }
            composable("center") { CenterScreen(session, nav) }
            composable("about") { AboutScreen(nav) }
            composable("splash") { SplashScreen(nav) }
            composable("consents") { ConsentsScreen(nav) }
            composable("login") { LoginScreen(session, nav) }
            composable("register") { RegisterScreen(nav, session) }
            composable("forgot") { ForgotScreen(nav) }
            composable("reset/{token}", arguments = listOf(navArgument("token") { type = NavType.StringType })) { ResetScreen(nav) }
            composable("map") { MapScreen(session, nav) }
            composable("admin") { AdminScreen(session, nav) }
            composable("guide") { GuideScreen(nav) }
            composable("forms") { FormsScreen(session, nav) }
            // LongType means a non-numeric id does not match this destination.
            composable("form/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { FormScreen(nav) }
            composable("downloads") { DownloadsScreen(nav) }
            composable("login-records") { LoginRecordsScreen(nav) }
            composable("feedback") { FeedbackScreen(nav) }
            composable("password") { PasswordScreen(nav) }
            composable("deletion") { DeletionScreen(nav) }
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
