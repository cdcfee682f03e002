package cn.garrivel.mts.ui.screens

// Maps a lazy list index to the key of the item at that index.
class AnnouncementsItemKey<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * An index outside the bounds of items throws instead of returning a key.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
