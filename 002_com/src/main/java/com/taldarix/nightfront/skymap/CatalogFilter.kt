package com.taldarix.nightfront.skymap

/** The sky map's name for the catalog layer's filter. */
typealias CatalogFilter = CatalogLayerFilter
