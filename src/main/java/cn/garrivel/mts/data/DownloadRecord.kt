package cn.garrivel.mts.data

/**
 * One download row; as a data class, equality compares all seven fields.
 */
data class DownloadRecord(
    val id: Long,
    val resourceName: String,
    val downloadedAt: Long,
    val ip: String,
    val format: String?,
    val fileSize: Long,
    val resourceId: Long?,
)
