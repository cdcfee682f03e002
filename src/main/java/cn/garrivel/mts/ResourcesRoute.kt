/*
 * Shows ResourcesScreen with the shared session, and its only navigation opens the login route.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.garrivel.mts.ui.SessionViewModel
import cn.garrivel.mts.ui.screens.ResourcesScreen

/** Resources screen destination. */
internal class ResourcesRoute(
    private val session: SessionViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Unlike the other destinations, this one passes ResourcesScreen no back callback.
        ResourcesScreen(session = session, onOpenLogin = { nav.navigate("login") })
    }
}
