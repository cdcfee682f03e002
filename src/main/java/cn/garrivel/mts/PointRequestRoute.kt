/*
 * Connects PointRequestScreen to the shared SessionViewModel and to a back action that pops this
 * entry off the navigation stack.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.garrivel.mts.ui.SessionViewModel
import cn.garrivel.mts.ui.screens.PointRequestScreen

internal class PointRequestRoute(
    private val session: SessionViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Typed as () -> Unit so the Boolean from popBackStack is dropped and the lambda fits
        // onBack. Remembered per controller.
        val popBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        PointRequestScreen(session = session, onBack = popBack)
    }
}
