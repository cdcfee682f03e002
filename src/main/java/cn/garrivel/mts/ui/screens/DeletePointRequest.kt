package cn.garrivel.mts.ui.screens

import androidx.compose.runtime.MutableState
import cn.garrivel.mts.data.PointRequest

/**
 * Invoking never deletes anything. It only records this item in pendingDelete.
 */
internal class DeletePointRequest(
    private val item: PointRequest,
    private val pendingDelete: MutableState<PointRequest?>,
) : () -> Unit {
    // Marks the item for deletion so the confirmation can be shown
    override fun invoke() {
        pendingDelete.value = item
    }
}
