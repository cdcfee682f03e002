/*
 * Connects the about screen to navigation: back pops the current entry, and the splash and
 * settings callbacks each push their route on top of this one.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.garrivel.mts.ui.screens.AboutScreen

internal class AboutRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on nav, so each recomposition passes the same lambda object unless the controller
        // itself changes.
        val popBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val toSplash = remember(nav) { { nav.navigate("splash") } }
        AboutScreen(onBack = popBack, onOpenSplashSettings = toSplash, onOpenSettings = { nav.navigate("settings") })
    }
}
