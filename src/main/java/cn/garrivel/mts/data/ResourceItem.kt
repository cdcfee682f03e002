package cn.garrivel.mts.data

/**
 * agreementType may be null, unlike the other fields, so check it before use.
 */
data class ResourceItem(
    val id: Long,
    val filename: String,
    val size: Long,
    val agreementType: String?
)
