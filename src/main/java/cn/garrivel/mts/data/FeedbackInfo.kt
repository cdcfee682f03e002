/*
 * Holds one feedback text together with its last-update time, stored as a Long.
 */
package cn.garrivel.mts.data

data class FeedbackInfo(
    val content: String,
    val updatedAt: Long,
)
