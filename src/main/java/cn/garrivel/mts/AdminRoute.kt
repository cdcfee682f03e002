/*
 * Shows AdminScreen with the shared session model and a back action that pops the current
 * navigation entry.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.garrivel.mts.ui.SessionViewModel
import cn.garrivel.mts.ui.screens.AdminScreen

class AdminRoute(private val session: SessionViewModel, private val nav: NavHostController) {
    
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Keying remember on nav keeps one lambda across recompositions, so AdminScreen gets a
        // stable callback until the controller changes.
        val onBack: () -> Unit = remember(nav) {{ nav.popBackStack() }}
        AdminScreen(session, onBack)
    }
}
