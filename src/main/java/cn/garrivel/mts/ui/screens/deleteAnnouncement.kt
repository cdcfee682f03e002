/*
 * Deletes an announcement by id and shows a toast only when remove reports success.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState

internal suspend fun deleteAnnouncement(id: Long, reloadKey: MutableIntState, context: Context) {
    if (remove(reloadKey, context, "/api/admin/announcements/$id")) toast(context, "公告已删除")
}
