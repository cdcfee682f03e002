package cn.garrivel.mts.data

/**
 * One download row; as a data class, equality compares all four fields.
 */
data class DownloadRecord(
    val id: Long,
    val resourceName: String,
    val downloadedAt: Long,
    val ip: String,
)
