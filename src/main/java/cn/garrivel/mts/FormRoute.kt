/*
 * Shows FormScreen for the form id held in the back-stack entry's arguments, with back handled by
 * the controller.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.garrivel.mts.ui.screens.FormScreen

/** Form detail screen destination. */
internal class FormRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Bundle.getLong returns 0 for a missing key, so a null bundle and an absent id both give
        // 0.
        val id = entry.arguments?.getLong("id") ?: 0L
        FormScreen(formId = id, onBack = { nav.popBackStack() })
    }
}
