/*
 * Describes one form field: its label, a type string, a required flag, and a list of option
 * strings.
 */
package cn.garrivel.mts.data

data class FormField(
    val id: Long,
    val label: String,
    val type: String,
    val required: Boolean,
    val options: List<String>,
)
