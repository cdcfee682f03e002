/*
 * Click handler that, when invoked, selects its item by writing it into the shared verifying
 * state.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.runtime.MutableState
import cn.garrivel.mts.data.InventoryItem

internal class VerifyItemClick(
    private val item: InventoryItem,
    private val verifying: MutableState<InventoryItem?>
) : () -> Unit {
    override fun invoke() {
        verifying.value = item
    }
}
