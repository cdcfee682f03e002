package cn.garrivel.mts.ui.screens

import cn.garrivel.mts.data.ResourceItem

/**
 * Adapts a per-item content type lambda to an index lookup; index must lie within items.
 */
class ItemContentTypeAt(
    val contentType: (ResourceItem) -> Any?,
    private val items: List<ResourceItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
