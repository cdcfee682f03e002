/*
 * Click handler that, when invoked, selects its item by writing it into the shared recycling
 * state.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.runtime.MutableState
import cn.garrivel.mts.data.InventoryItem

internal class RecycleItemClick(
    private val item: InventoryItem,
    private val recycling: MutableState<InventoryItem?>
) : () -> Unit {
    override fun invoke() {
        recycling.value = item
    }
}
