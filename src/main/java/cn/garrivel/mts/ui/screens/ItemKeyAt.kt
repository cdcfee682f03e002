package cn.garrivel.mts.ui.screens

// Maps a lazy-list index to the key of the item at that index
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items. key should give a unique result per item, as lazy lists require.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
