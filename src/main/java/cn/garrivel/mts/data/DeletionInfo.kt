/*
 * Pairs a deletion status string with its creation time.
 */
package cn.garrivel.mts.data

data class DeletionInfo(
    val status: String,
    val createdAt: Long,
)
