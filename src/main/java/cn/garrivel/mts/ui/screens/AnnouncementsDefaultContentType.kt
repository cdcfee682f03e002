package cn.garrivel.mts.ui.screens

// Default content type for every announcement item: none.
object AnnouncementsDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item shares the content type null.
     */
    override fun invoke(item: Any?): Any? = null
}
