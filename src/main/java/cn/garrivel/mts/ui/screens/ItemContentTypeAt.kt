package cn.garrivel.mts.ui.screens

// Maps a lazy-list index to the content type of the item at that index
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items, otherwise the list lookup throws. contentType may return null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
