/*
 * Hosts GuideScreen as a navigation destination, drawn inside the nav host's animated content for
 * the given back-stack entry.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.garrivel.mts.ui.screens.GuideScreen

/** Beginner guide screen destination. */
internal class GuideRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Back pops one entry off the shared controller's stack.
        GuideScreen(onBack = { nav.popBackStack() })
    }
}
