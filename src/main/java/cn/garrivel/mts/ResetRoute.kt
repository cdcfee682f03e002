package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.garrivel.mts.ui.screens.ResetScreen

class ResetRoute(private val nav: NavHostController) {
    
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing token argument becomes an empty string rather than null.
        val token = entry.arguments?.getString("token") ?: ""
        // Opened from the reset link this is the only entry, so popping it would leave nothing:
        // going back replaces it with the home tab, and finishing also opens the login on top.
        val onBack: () -> Unit = remember(nav) {{ nav.navigate("home") { popUpTo(nav.graph.id) { inclusive = true } } }}
        val onDone: () -> Unit = remember(nav) {{ onBack(); nav.navigate("login") }}
        
        ResetScreen(token, onBack, onDone)
    }
}
