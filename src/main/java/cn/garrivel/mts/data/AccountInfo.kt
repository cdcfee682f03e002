/*
 * Holds a user's profile details, verification flag and download and consent counts.
 */
package cn.garrivel.mts.data

data class AccountInfo(
    val email: String,
    val username: String,
    val role: String,
    val emailVerified: Boolean,
    val createdAt: Long,
    val downloads: Int,
    val consents: Int,
)
