/*
 * Renders a column of resource rows, each showing the file name, its extension and formatted size,
 * and a download button. Pressing the button while logged out only calls onOpenLogin. When logged
 * in, it stores the chosen item in pendingResource, resets downloadAgreement to null, then
 * launches a coroutine on the given scope that fills downloadAgreement with agreement text fetched
 * from the server. Both MutableState holders are passed in, so the caller shares these values.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.data.ResourceItem
import cn.garrivel.mts.ui.SessionViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

// ─── Resource list ────────────────────────────────────────────────────────────

@Composable
private fun ResourceList(
    resources: List<ResourceItem>,
    vm: SessionViewModel,
    onOpenLogin: () -> Unit,
    scope: CoroutineScope,
    pendingResource: MutableState<ResourceItem?>,
    downloadAgreement: MutableState<String?>,
) {
    Column {
        // One row per item, in list order; an empty list leaves the Column empty.
        resources.forEach { item ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the text column all width left beside the button, so long names
                // are cut to one line with an ellipsis instead of pushing the button out.
                Column(Modifier.weight(1f)) {
                    Text(
                        item.filename,
                        fontSize     = 13.5.sp,
                        maxLines     = 1,
                        overflow     = TextOverflow.Ellipsis,
                    )
                    Text(
                        "${Parsers.extension(item.filename)} · ${Parsers.formatSize(item.size)}",
                        color    = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                }
                TextButton(onClick = {
                    if (!vm.loggedIn) {
                        onOpenLogin()
                    } else {
                        pendingResource.value = item
                        // Null means the agreement has not arrived yet, apart from the "" stored
                        // on failure.
                        downloadAgreement.value = null
                        scope.launch {
                            // Any failure (network error or malformed JSON) is caught and stored
                            // as "". A missing "content" key also yields "",
                            // because optString returns an empty string.
                            downloadAgreement.value = runCatching {
                                JSONObject(Api.get("/api/download-agreement"))
                                    .optString("content")
                            }.getOrDefault("")
                        }
                    }
                }) { Text("下载") }
            }
        }
    }
}
