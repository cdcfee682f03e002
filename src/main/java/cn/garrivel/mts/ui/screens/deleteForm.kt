/*
 * Deletes a form by id and names it in a toast shown only when remove succeeds.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState

internal suspend fun deleteForm(id: Long, name: String, reloadKey: MutableIntState, context: Context) {
    if (remove(reloadKey, context, "/api/admin/forms/$id")) toast(context, "表单「$name」已删除")
}
