package cn.garrivel.mts.ui.screens

// Default lazy-list content type: every item has none
object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
