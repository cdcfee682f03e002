/*
 * Records one login with email, username, IP, client string, user agent and creation time.
 */
package cn.garrivel.mts.data

data class LoginRecord(
    val id: Long,
    val email: String,
    val username: String,
    val ip: String,
    val client: String,
    val userAgent: String,
    val createdAt: Long,
)
