/*
 * Holds a server's online state, player counts, version, latency and address, plus an
 * addressHidden flag.
 */
package cn.garrivel.mts.data

data class ServerStatus(
    val online: Boolean,
    val playersOnline: Int,
    val playersMax: Int,
    val version: String,
    val latency: Int,
    val address: String,
    val addressHidden: Boolean
)
