/*
 * Renders one clickable grid card per item index and defines what a click does. The grid-cell
 * function looks up the item, remembers a click action keyed on session, login callback, scope and
 * item, and wraps the card body in a full-width rounded surface. A click either opens login or
 * writes the two caller-owned states.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.garrivel.mts.data.ResourceItem
import cn.garrivel.mts.ui.SessionViewModel

import kotlinx.coroutines.CoroutineScope

// ── Composable 卡片样式 ──

class ResourcesScreenItemContent(
    private val items: List<ResourceItem>,
    private val session: SessionViewModel,
    private val onOpenLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val pending: MutableState<Boolean>,
    private val agreement: MutableState<Boolean>,
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        // The index must be within the bounds of items, or the list lookup throws.
        val item = items[index]

        // 点击回调仅在 session、onOpenLogin、scope 或 item 变化时重建
        val onClick = remember(session, onOpenLogin, scope, item) {
            // Pending and agreement are not remember keys, so new state objects passed later leave
            // the remembered action writing to the old ones.
            ResourceClickAction(item, session, onOpenLogin, scope, pending, agreement)
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            content = ResourceCardContent(item),
        )
    }
}

/**
 * 卡片点击：未登录先去登录；否则标记待下载，协议记为尚未同意。
 */
internal class ResourceClickAction(
    private val item: ResourceItem,
    private val session: SessionViewModel,
    private val onOpenLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val pending: MutableState<Boolean>,
    private val agreement: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Login state is read on each click, so a login that happens after composition is seen
        // without rebuilding the action.
        if (!session.loggedIn) {
            onOpenLogin()
            return
        }
        // Each logged-in click sets pending and resets agreement to false, even if agreement was
        // already true.
        pending.value = true
        agreement.value = false
    }
}
