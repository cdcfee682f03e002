/*
 * Immutable value holding a user's id, name, role, integer status and verified flag.
 */
package cn.garrivel.mts.ui.screens

internal data class AdminUser(
    val id: Long,
    val name: String,
    val role: String,
    val status: Int,
    val verified: Boolean,
)
