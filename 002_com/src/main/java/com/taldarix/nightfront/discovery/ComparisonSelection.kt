package com.taldarix.nightfront.discovery

/** The chosen catalog stars and a map of rejections. */
data class ComparisonSelection(
    val chosen: List<CatalogStar>,
    val rejected: Map<String, Int>,
)
