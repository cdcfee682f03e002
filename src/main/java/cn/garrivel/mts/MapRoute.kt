/*
 * Shows MapScreen with the session model, a login action that pushes the login route, and a back
 * action that pops this entry.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.garrivel.mts.ui.SessionViewModel
import cn.garrivel.mts.ui.screens.MapScreen

class MapRoute(private val session: SessionViewModel, private val nav: NavHostController) {
    
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Login is pushed on top of the map, so leaving login by popping returns here.
        val onLogin = remember(nav) {{ nav.navigate("login") }}
        val onBack: () -> Unit = remember(nav) {{ nav.popBackStack() }}
        
        MapScreen(session, onLogin, onBack)
    }
}
