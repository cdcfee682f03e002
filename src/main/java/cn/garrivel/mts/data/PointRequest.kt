/*
 * Holds a points request; approvedAmount is nullable, kept apart from the requested amount,
 * status, notes and images.
 */
package cn.garrivel.mts.data

data class PointRequest(
    val id: Long,
    val amount: Int,
    val approvedAmount: Int?,
    val note: String,
    val status: String,
    val adminNote: String,
    val images: List<String>,
    val createdAt: Long
)
