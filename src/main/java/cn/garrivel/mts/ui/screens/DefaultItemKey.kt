/*
 * Function object that maps every item to a null key.
 */
package cn.garrivel.mts.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
