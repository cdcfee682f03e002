/*
 * Shows ForgotScreen for its navigation entry; its only action is a back callback, remembered per
 * controller, that pops this entry off the stack.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.garrivel.mts.ui.screens.ForgotScreen

class ForgotRoute(private val nav: NavHostController) {
    
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) {{ nav.popBackStack() }}
        ForgotScreen(onBack)
    }
}
