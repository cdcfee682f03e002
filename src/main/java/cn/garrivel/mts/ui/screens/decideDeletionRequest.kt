/*
 * Approves or rejects a deletion request by posting an empty JSON object to the id's approve or
 * reject path, and toasts only on success.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import org.json.JSONObject

internal suspend fun decideDeletionRequest(id: Long, approve: Boolean, reloadKey: MutableIntState, context: Context) {
    val ok = post(reloadKey, context, "/api/admin/deletion-requests/$id/${if (approve) "approve" else "reject"}", JSONObject())
    if (ok) toast(context, if (approve) "已通过注销申请" else "已驳回注销申请")
}
