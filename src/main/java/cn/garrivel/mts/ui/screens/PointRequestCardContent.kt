/*
 * Renders the form body for creating or revising a point request: a digit-only amount field, a
 * note field, evidence-image thumbnails, an image-picker button and a submit button. Every piece
 * of state is a MutableState owned by the caller, so this composable only reads and writes those
 * holders and recomposes when they change. The picker is only launched here, and its results are
 * handled by the caller. Submission passes all holders to submitPointRequest, and any formError
 * text is shown below the buttons.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.PointRequest
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

/**
 * The editing, amount, note and uris holders drive the fields, while items, error, loading and
 * formVisible are not read here and are only forwarded to submitPointRequest.
 */
@Composable
fun PointRequestCardContent(
    editing: MutableState<PointRequest?>,
    amount: MutableState<String>,
    note: MutableState<String>,
    uris: MutableState<List<Uri>>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    scope: CoroutineScope,
    context: Context,
    formError: MutableState<String?>,
    submitting: MutableState<Boolean>,
    formVisible: MutableState<Boolean>,
    items: MutableState<List<PointRequest>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The title depends only on whether editing holds a request, so a non-null value switches
        // the form into revise-and-resubmit wording.
        Text(if (editing.value != null) "修改并重新提交" else "申请积分", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

        OutlinedTextField(
            value = amount.value,
            onValueChange = { v: String -> amount.value = v.filter { it.isDigit() }.take(6) },
            label = { Text("加分数值 (0-100000)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = note.value,
            onValueChange = { v: String -> note.value = v.take(200) },
            label = { Text("加分备注") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )

        // Images row — up to 6 thumbnails with X to remove + add button
        val uriList = uris.value
        // The counter shows the full list size, while the row below renders at most the first six
        // entries.
        Text(
            "凭证图片（${uriList.size}/6）",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The index i is captured for each thumbnail and used by its remove button, so the
            // order of entries in uris determines which image is dropped.
            uriList.take(6).forEachIndexed { i, u ->
                Box(contentAlignment = Alignment.TopStart) {
                    AsyncImage(
                        model = u,
                        contentDescription = "凭证 ${i + 1}",
                        modifier = Modifier
                            .size(64.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    // The remove badge is aligned to the top-right corner and drawn over the 64dp
                    // image inside the Box.
                    Text(
                        "✕",
                        color = Color.White,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(2.dp)
                            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(10.dp))
                            .padding(horizontal = 4.dp, vertical = 1.dp)
                            .clickable {
                                // This filters by position against the list current at click time.
                                // With three images, tapping the second keeps indices 0 and 2.
                                uris.value = uris.value.filterIndexed { idx, _ -> idx != i }
                            },
                    )
                }
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(
                onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            ) { PointRequestAddLabel() }
            // The weighted spacer takes the leftover width, pushing the submit button to the far
            // end of the row.
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = { submitPointRequest(scope, amount, formError, editing, uris, submitting, context, note, formVisible, items, error, loading) },
                enabled = !submitting.value,
            ) {
                PointRequestSubmitLabel(submitting, editing)
            }
        }

        // The value is read once into a local so the null check and the display use the same
        // snapshot.
        val err = formError.value
        if (err != null) {
            Text(err, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}
