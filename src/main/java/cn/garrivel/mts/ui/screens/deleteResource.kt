/*
 * Deletes a resource by id and shows a toast only when remove reports success.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState

internal suspend fun deleteResource(id: Long, reloadKey: MutableIntState, context: Context) {
    if (remove(reloadKey, context, "/api/admin/resources/$id")) toast(context, "资源已删除")
}
