/*
 * Holds one announcement's title, content, pinned flag and creation time.
 */
package cn.garrivel.mts.data

data class Announcement(
    val id: Long,
    val title: String,
    val content: String,
    val pinned: Boolean,
    val createdAt: Long,
)
