package cn.garrivel.mts.ui.screens

import androidx.compose.runtime.MutableState

import cn.garrivel.mts.data.ResourceItem
import cn.garrivel.mts.ui.SessionViewModel

import kotlinx.coroutines.CoroutineScope

private fun requestDownload(
    session: SessionViewModel,
    onOpenLogin: () -> Unit,
    scope: CoroutineScope,
    pending: MutableState<ResourceItem?>,
    agreement: MutableState<String>,
    item: ResourceItem
) {
    // Logged-out users are sent to login and pending stays as it was; otherwise the item becomes
    // pending.
    if (!session.isLoggedIn) {
        onOpenLogin()
        return
    }
    pending.value = item
}
