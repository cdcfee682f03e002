/*
 * Starts a download for a resource. A logged-out session is sent to login instead; otherwise the
 * item becomes pending and the agreement text is fetched in the caller's scope.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.runtime.MutableState

import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.ResourceItem
import cn.garrivel.mts.ui.SessionViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal fun requestDownload(
    session: SessionViewModel,
    onOpenLogin: () -> Unit,
    scope: CoroutineScope,
    pending: MutableState<ResourceItem?>,
    agreement: MutableState<String>,
    item: ResourceItem
) {
    if (!session.loggedIn) {
        onOpenLogin()
        return
    }
    // Pending is set before the fetch starts, so the item is held whether or not the agreement
    // request later succeeds.
    pending.value = item
    // 协议文本先清空（弹窗显示“加载中…”），再异步拉取；失败或缺字段时保持空
    agreement.value = ""
    scope.launch {
        agreement.value = runCatching {
            JSONObject(Api.get("/api/download-agreement")).optString("content")
        }.getOrDefault("")
    }
}
