/*
 * Renders one announcement card from a JSON object: a header row with the title, an optional
 * pinned tag and a shown/hidden status, then the body text, and edit and delete buttons only when
 * superAdmin is true. The class holds the data and callbacks, and calling the instance as a
 * composable draws the card. Edit receives the whole object, while delete receives only its id.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class AnnouncementItemContent(private val ann: JSONObject, private val superAdmin: Boolean, private val onEdit: (JSONObject) -> Unit, private val onDelete: (Long) -> Unit) {
    companion object {
        private val pinnedLabel = "置顶"
        private val labelFontSize = 11.sp
        private val spacing = 6.dp
        private val maxLines = 3
        private val contentFontSize = 12.sp
        private val lineHeight = 18.sp
        private val titleFontSize = 14.sp
        private val activeLabel = "显示中"
        private val inactiveLabel = "已隐藏"
        private val editLabel = "编辑"
        private val deleteLabel = "删除"
        private val titleFontWeight = FontWeight.Medium
    }

    @Composable operator fun invoke() {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes weight(1f) so it fills the leftover width and pushes the labels
                // to the right edge. optString means a missing title does not throw.
                Text(ann.optString("title"), fontSize = titleFontSize, fontWeight = titleFontWeight, modifier = Modifier.weight(1f))
                // Only the exact value 1 marks the card as pinned. A missing key reads as 0, so
                // the tag is hidden.
                if (ann.optInt("is_pinned") == 1) {
                    Text(pinnedLabel, color = MaterialTheme.colorScheme.secondary, fontSize = labelFontSize)
                    Spacer(modifier = Modifier.width(spacing))
                }
                // Any is_active value other than 1, including a missing key, shows the hidden
                // label.
                Text(if (ann.optInt("is_active") == 1) activeLabel else inactiveLabel, fontSize = labelFontSize, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(modifier = Modifier.height(spacing))
            // Long content is cut to three lines and ends with an ellipsis.
            Text(ann.optString("content"), fontSize = contentFontSize, lineHeight = lineHeight, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
            if (superAdmin) {
                Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                    TextButton(onClick = { onEdit(ann) }) { Text(editLabel) }
                    // optLong returns 0 when id is missing, so onDelete then receives 0.
                    TextButton(onClick = { onDelete(ann.optLong("id")) }) { Text(deleteLabel) }
                }
            }
        }
    }
}
