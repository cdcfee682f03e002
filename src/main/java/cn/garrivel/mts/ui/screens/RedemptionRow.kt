/*
 * Renders one pending redemption with its item name, a line with cost and age, and right-aligned
 * reject and approve buttons. The buttons only write into the caller-owned reviewing state, so
 * confirming and submitting the review is left to whoever observes that state.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.data.Redemption

// Pending redemption entry; the buttons store (record id, approved) as the review to confirm.
@Composable
internal fun RedemptionRow(
    record: Redemption,
    reviewing: MutableState<Pair<Long, Boolean>?>
) {
    Column(
        Modifier.padding(14.dp),
        Arrangement.Top,
        Alignment.Start
    ) {
        Text(
            record.itemName,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(3.dp))
        // The cost is shown in points next to a relative age that Parsers.timeAgo derives from
        // createdAt.
        Text(
            text = "${record.cost} 积分 · ${Parsers.timeAgo(record.createdAt)}",
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Filling the width lets Arrangement.End push both buttons to the right edge.
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.End,
            Alignment.Top
        ) {
            // Remembering the lambda keyed on record reuses it across recompositions and rebuilds
            // it only for a different record. For example, rejecting record 7 sets reviewing to
            // (7, false).
            TextButton(remember(record) { { reviewing.value = record.id to false } }) {
                Text("拒绝")
            }
            // Approving the same record 7 sets reviewing to (7, true).
            TextButton(remember(record) { { reviewing.value = record.id to true } }) {
                Text("通过")
            }
        }
    }
}
