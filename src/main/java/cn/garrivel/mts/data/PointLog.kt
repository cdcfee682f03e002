/*
 * Holds one points change: an amount, its reason and creation time.
 */
package cn.garrivel.mts.data

data class PointLog(
    val id: Long,
    val amount: Int,
    val reason: String,
    val createdAt: Long
)
