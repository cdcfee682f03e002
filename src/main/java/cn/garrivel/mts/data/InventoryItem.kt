/*
 * Describes one inventory item with its name, status string, integer cost, creation time and
 * redemption id.
 */
package cn.garrivel.mts.data

data class InventoryItem(
    val id: Long,
    val itemName: String,
    val status: String,
    val cost: Int,
    val createdAt: Long,
    val redemptionId: Long,
)
