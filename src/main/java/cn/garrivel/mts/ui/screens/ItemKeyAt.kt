package cn.garrivel.mts.ui.screens

// Maps a lazy-list index to the key of the item at that index
/**
 * Adapts a per-item key lambda to the index-based form the grid calls; index must lie within
 * items.
 */
class ItemKeyAt<T>(
    val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * index must be within items. key should give a unique result per item, as lazy lists require.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
