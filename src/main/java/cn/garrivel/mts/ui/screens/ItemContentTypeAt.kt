package cn.garrivel.mts.ui.screens

// Maps a lazy-list index to the content type of the item at that index
/**
 * Adapts a per-item content type lambda to an index lookup; index must lie within items.
 */
class ItemContentTypeAt<T>(
    val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * index must be within items, otherwise the list lookup throws. contentType may return null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
