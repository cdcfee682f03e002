/*
 * Builds HomeScreen's navigation callbacks from route strings and passes them with the shared
 * session model; each lambda is remembered against the controller so recompositions reuse the same
 * instances.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.garrivel.mts.ui.SessionViewModel
import cn.garrivel.mts.ui.screens.HomeScreen

class HomeRoute(private val session: SessionViewModel, private val nav: NavHostController) {
    
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val onGuide = remember(nav) {{ nav.navigate("guide") }}
        val onMap = remember(nav) {{ nav.navigate("map") }}
        val onLogin = remember(nav) {{ nav.navigate("login") }}
        // Resources goes through navigateToTab instead of a plain navigate.
        val onResources = remember(nav) {{ nav.navigateToTab("resources") }}
        // The id is spliced into the route, so id 42 navigates to "form/42".
        val onForm = remember(nav) {{ id: Long -> nav.navigate("form/$id") }}
        val onForms = remember(nav) {{ nav.navigate("forms") }}
        val onFeedback = remember(nav) {{ nav.navigate("feedback") }}
        
        HomeScreen(session, onGuide, onMap, onLogin, onResources, onForm, onForms, onFeedback)
    }
}
