/*
 * Describes one item by id, name and description, with its cost as an Int.
 */
package cn.garrivel.mts.data

data class ShopItem(
    val id: Long,
    val name: String,
    val description: String,
    val cost: Int
)
