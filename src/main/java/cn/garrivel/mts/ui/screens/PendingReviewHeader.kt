/*
 * Shows the caption above the pending-redemption list. It shows an empty-state message when
 * nothing is pending, and otherwise the count plus a note about ten-second refreshes.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.Redemption

@Composable
internal fun LazyItemScope.PendingReviewHeader(
    pendingReviews: MutableState<List<Redemption>>
) {
    // Reading pendingReviews.value here makes the caption recompose whenever the list is replaced.
    Text(
        text = if (pendingReviews.value.isEmpty()) {
                    "暂无待审核的兑换申请"
                } else {
                    "共 ${pendingReviews.value.size} 条待审核 · 每 10 秒自动刷新"
                },
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
