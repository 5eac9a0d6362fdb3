package com.taldarix.nightfront.discovery

/**
 * One local catalog tried for a field: its id ([source]), the stars it gave (null when it gave
 * none, with [failure] saying why), and how many of its database files are not set.
 */
data class LocalCatalogAttempt(
    val source: String,
    val stars: List<CatalogStar>?,
    val failure: String? = null,
    val filesNotSet: Int? = null,
    val filesTotal: Int? = null,
)
