/*
 * Holds one redemption of a named item with its cost, status and creation time.
 */
package cn.garrivel.mts.data

data class Redemption(
    val id: Long,
    val itemName: String,
    val cost: Int,
    val status: String,
    val createdAt: Long
)
