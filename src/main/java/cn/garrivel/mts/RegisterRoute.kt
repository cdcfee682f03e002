/*
 * Shows RegisterScreen with a back action and a completion action; on success, entries are popped
 * down to the login destination and the session is refreshed.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.garrivel.mts.ui.SessionViewModel
import cn.garrivel.mts.ui.screens.RegisterScreen

class RegisterRoute(private val nav: NavHostController, private val session: SessionViewModel) {
    
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) {{ nav.popBackStack() }}
        // Keyed on both nav and session, so the callback is rebuilt if either changes.
        val onRegistered = remember(nav, session) {{
            // With inclusive false, login itself stays and becomes the top entry.
            nav.popBackStack("login", inclusive = false)
            session.refresh()
        }}
        
        RegisterScreen(onBack, onRegistered)
    }
}
