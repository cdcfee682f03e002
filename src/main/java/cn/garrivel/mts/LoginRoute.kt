/*
 * Builds the login destination. Back pops login, register and forgot are pushed above it, and a
 * successful login refreshes the session before popping login off.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.garrivel.mts.ui.SessionViewModel
import cn.garrivel.mts.ui.screens.LoginScreen

internal class LoginRoute(
    private val session: SessionViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val popBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Both are pushed on top of login, so backing out of register or forgot returns here.
        val toRegister = remember(nav) { { nav.navigate("register") } }
        val toForgot = remember(nav) { { nav.navigate("forgot") } }
        // 登录成功：刷新会话并离开登录页
        val onLoggedIn: () -> Unit = remember(nav, session) { {
            // refresh only launches a coroutine, so the screen shown after the pop may briefly
            // still read the logged-out state.
            session.refresh()
            nav.popBackStack()
        } }
        LoginScreen(onBack = popBack, onOpenRegister = toRegister, onOpenForgot = toForgot, onLoggedIn = onLoggedIn)
    }
}
