/*
 * Gives ShopScreen the shared session and two forward callbacks, one for login and one for point
 * requests. Both push onto the back stack, so the shop stays underneath the opened destination.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.garrivel.mts.ui.SessionViewModel
import cn.garrivel.mts.ui.screens.ShopScreen

internal class ShopRoute(
    private val session: SessionViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on nav, these lambdas keep their identity across recompositions.
        val toLogin = remember(nav) { { nav.navigate("login") } }
        val toPointRequests = remember(nav) { { nav.navigate("point-requests") } }
        ShopScreen(session = session, onOpenLogin = toLogin, onOpenPointRequests = toPointRequests)
    }
}
