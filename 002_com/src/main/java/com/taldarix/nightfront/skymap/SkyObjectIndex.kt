package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.catalog.CatalogRepository

/** The sky map's name index: a [SkyObjectLookup] over the repository's catalog and its SIMBAD resolver. */
object SkyObjectIndex {
    fun build(repo: CatalogRepository): SkyObjectLookup =
        SkyObjectLookup({ repo.objects() }, ObjectResolver.of(repo.resolver))
}
