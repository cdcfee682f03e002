/*
 * Shows the consents screen as a navigation destination whose only action is going back, which
 * pops the top entry of the shared NavHostController.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.garrivel.mts.ui.screens.ConsentsScreen

internal class ConsentsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Typed as () -> Unit to drop the Boolean from popBackStack, and remembered per nav so
        // ConsentsScreen gets a stable lambda.
        val popBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        ConsentsScreen(onBack = popBack)
    }
}
