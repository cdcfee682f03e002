/*
 * Shows SplashSettingsScreen with only a back action, which pops the current entry and returns to
 * the previous destination.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.garrivel.mts.ui.screens.SplashSettingsScreen

internal class SplashSettingsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Typed as () -> Unit so popBackStack's Boolean result is ignored, and remembered once per
        // controller.
        val popBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        SplashSettingsScreen(onBack = popBack)
    }
}
