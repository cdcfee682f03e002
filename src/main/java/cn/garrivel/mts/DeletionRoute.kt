/*
 * Shows DeletionScreen with a single back action that pops the current entry off the navigation
 * stack.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.garrivel.mts.ui.screens.DeletionScreen

internal class DeletionRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The explicit () -> Unit type makes the lambda discard popBackStack's Boolean result, and
        // remember(nav) keeps one instance per controller.
        val popBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        DeletionScreen(onBack = popBack)
    }
}
