/*
 * Shows FormsScreen with the shared session, turning its callbacks into navigation to the login
 * route, to one form's route, or back.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.garrivel.mts.ui.SessionViewModel
import cn.garrivel.mts.ui.screens.FormsScreen

/** Forms list screen destination. */
internal class FormsRoute(
    private val session: SessionViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        FormsScreen(
            session = session,
            onOpenLogin = { nav.navigate("login") },
            onOpenForm = { formId -> nav.navigate("form/" + formId) },
            onBack = { nav.popBackStack() },
        )
    }
}
