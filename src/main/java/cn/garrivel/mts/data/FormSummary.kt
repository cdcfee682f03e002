/*
 * Summarises a form by id, title, description, field count and creation time; the count is a
 * stored number.
 */
package cn.garrivel.mts.data

data class FormSummary(
    val id: Long,
    val title: String,
    val description: String,
    val fieldCount: Int,
    val createdAt: Long,
)
