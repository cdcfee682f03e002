package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.garrivel.mts.ui.screens.ResetScreen

class ResetComposable(private val nav: NavHostController) {
    
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing token argument becomes an empty string rather than null.
        val token = entry.arguments?.getString("token") ?: ""
        val onBack: () -> Unit = remember(nav) {{ nav.popBackStack() }}
        // Finishing pops one entry, the same as going back.
        val onDone: () -> Unit = remember(nav) {{ nav.popBackStack() }}
        
        ResetScreen(token, onBack, onDone)
    }
}
