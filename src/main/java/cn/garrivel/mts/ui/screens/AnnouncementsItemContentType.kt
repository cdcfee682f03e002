package cn.garrivel.mts.ui.screens

// Maps a lazy list index to the content type of the item at that index.
class AnnouncementsItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * An index outside the bounds of items throws, as in the key mapper.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
