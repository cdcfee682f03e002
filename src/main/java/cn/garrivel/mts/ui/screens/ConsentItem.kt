/*
 * Immutable record of one signed consent, its version, time and IP.
 */
package cn.garrivel.mts.ui.screens

data class ConsentItem(
    val id: Long,
    val type: String,
    val version: String,
    val signedAt: Long,
    val ip: String,
)
