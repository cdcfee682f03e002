package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.garrivel.mts.data.ServerStatus
import cn.garrivel.mts.ui.SectionCard

import kotlinx.coroutines.CoroutineScope

/** 首页：服务器状态卡片。 */
internal class HomeStatusItem(
    private val statusDelegate: MutableState<ServerStatus>,
    private val scope: CoroutineScope,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Passes the MutableState holder itself, not its current value, together with the scope,
        // so the card content works on the same state this item was built with.
        SectionCard(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
            HomeStatusCardContent(
                status = statusDelegate,
                loaderScope = scope,
            )
        }
    }
}
