package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.model.ImagingOptics

/**
 * What produced the catalog's object sizes: the optics and the sizing rule.
 */
public data class CatalogSizing(
    val optics: ImagingOptics,
    val rule: SizeFilter,
)
