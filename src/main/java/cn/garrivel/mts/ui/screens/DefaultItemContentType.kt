package cn.garrivel.mts.ui.screens

// Default lazy-list content type: every item has none
object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every p1, so all items share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
