/*
 * Builds the centre screen's navigation callbacks, one fixed route string per entry point, and
 * passes them to CenterScreen along with the shared session. Each callback only pushes its
 * destination onto the back stack and none pops, so the centre screen stays beneath whichever
 * destination is opened.
 */
package cn.garrivel.mts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.garrivel.mts.ui.SessionViewModel
import cn.garrivel.mts.ui.screens.CenterScreen

internal class CenterRoute(
    private val session: SessionViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Every lambda is keyed on nav, so it is rebuilt only when a different controller arrives
        // and otherwise stays the same object across recompositions.
        val toLogin = remember(nav) { { nav.navigate("login") } }
        val toAdmin = remember(nav) { { nav.navigate("admin") } }
        val toMap = remember(nav) { { nav.navigate("map") } }
        val toDownloads = remember(nav) { { nav.navigate("downloads") } }
        val toLoginRecords = remember(nav) { { nav.navigate("login-records") } }
        val toConsents = remember(nav) { { nav.navigate("consents") } }
        val toFeedback = remember(nav) { { nav.navigate("feedback") } }
        val toPassword = remember(nav) { { nav.navigate("password") } }
        val toDeletion = remember(nav) { { nav.navigate("deletion") } }
        val toAbout = remember(nav) { { nav.navigate("about") } }
        // The session is passed through unchanged, and CenterScreen decides when to invoke
        // onNeedLogin.
        CenterScreen(
            session = session,
            onNeedLogin = toLogin,
            onOpenAdmin = toAdmin,
            onOpenMap = toMap,
            onOpenDownloads = toDownloads,
            onOpenLoginRecords = toLoginRecords,
            onOpenConsents = toConsents,
            onOpenFeedback = toFeedback,
            onOpenPassword = toPassword,
            onOpenDeletion = toDeletion,
            onOpenAbout = toAbout,
        )
    }
}
