/*
 * Chooses between a map page and a login prompt from the session's login flag; a signed-out user
 * sees a header, two lines of guidance and a button that hands off to the caller's login flow.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.ui.ScreenHeader
import cn.garrivel.mts.ui.SessionViewModel

// 已登录时加载服务器地图页面，否则提示先登录
@Composable
fun MapScreen(session: SessionViewModel, onOpenLogin: () -> Unit, onBack: () -> Unit) {
    // The branch is picked each time this composes, and both branches get the same onBack, so back
    // navigation does not depend on login state.
    if (session.loggedIn) {
        WebScreen("/map-view", "服务器地图", onBack)
    } else {
        Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // Uses the same title as the map branch.
            ScreenHeader("服务器地图", onBack = onBack)
            Column(modifier = Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("地图需要登录后查看", fontSize = 15.sp)
                Spacer(Modifier.height(6.dp))
                Text("登录后即可加载服务器地图", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, fontSize = 12.sp)
                Spacer(Modifier.height(16.dp))
                // Only calls onOpenLogin and does not change the session itself; the map appears
                // once this composes again with loggedIn true.
                Button(onClick = onOpenLogin) { Text("去登录") }
            }
        }
    }
}
