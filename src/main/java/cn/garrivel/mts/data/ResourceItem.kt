package cn.garrivel.mts.data

/**
 * agreementType and rankNo may be null, unlike the other fields, so check them before use.
 */
data class ResourceItem(
    val id: Long,
    val filename: String,
    val size: Long,
    val agreementType: String?,
    val rankNo: Int?,
    val downloads: Int,
)
