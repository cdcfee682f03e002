package cn.garrivel.mts.ui.screens

import cn.garrivel.mts.data.ResourceItem

/**
 * Adapts a per-item key lambda to the index-based form the grid calls; index must lie within
 * items.
 */
class ItemKeyAt(
    val key: (ResourceItem) -> Any?,
    private val items: List<ResourceItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
