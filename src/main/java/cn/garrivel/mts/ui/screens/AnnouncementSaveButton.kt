/*
 * Renders the announcement editor's save button: tapping it posts the editor's current fields as
 * JSON to the admin announcements endpoint. On success it toasts and closes the editor.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun AnnouncementSaveButton(
    scope: CoroutineScope,
    context: Context,
    annTitle: MutableState<String>,
    annContent: MutableState<String>,
    editingAnn: MutableState<JSONObject?>,
    annActive: MutableState<Boolean>,
    annPinned: MutableState<Boolean>,
    reloadKey: MutableIntState,
    showAnnEditor: MutableState<Boolean>,
) {
    // Keyed only on scope and context, yet the lambda reads each state's value when it runs, so it
    // still sends the latest edits.
    val saveAnnouncement: () -> Unit = remember(scope, context) {
        {
            scope.launch {
                // The id is 0 when no announcement is being edited; title and content are trimmed
                // and both flags are sent as 1 or 0.
                val body = JSONObject()
                    .put("id", editingAnn.value?.optLong("id") ?: 0L)
                    .put("title", annTitle.value.trim())
                    .put("content", annContent.value.trim())
                    .put("is_active", if (annActive.value) 1 else 0)
                    .put("is_pinned", if (annPinned.value) 1 else 0)
                if (post(reloadKey, context, "/api/admin/announcements", body)) {
                    toast(context, "公告已保存")
                    showAnnEditor.value = false
                }
            }
        }
    }

    // The button stays disabled while title or content is blank, so trimmed values are never
    // empty.
    TextButton(onClick = saveAnnouncement, enabled = annTitle.value.isNotBlank() && annContent.value.isNotBlank()) { Text("保存") }
}
