/*
 * Hosts the settings screen in navigation; its back action pops the top entry of the
 * NavHostController.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.garrivel.mts.ui.screens.SettingsScreen

/** Server address screen destination, pushed from about. */
internal class SettingsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Typed as () -> Unit to drop the Boolean from popBackStack, and remembered per nav so
        // SettingsScreen sees the same lambda across recompositions.
        val popBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        SettingsScreen(onBack = popBack)
    }
}
