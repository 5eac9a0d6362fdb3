/*
 * Maps a catalogue type string to one of five display categories, falling back to OTHER for
 * anything unmatched.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogFilter

enum class ObjectType {
    GALAXY,
    NEBULA,
    DARK,
    CLUSTER,
    OTHER;

    companion object {
        private val CLUSTER_TYPES = setOf("OCl", "GCl", "Cl+N", "*Ass")

        fun fromCatalogType(type: String): ObjectType = when {
            // Dark nebulae are tested first, so they map to DARK even if a filter set also
            // contains DrkN.
            type == "DrkN" -> DARK
            type in CatalogFilter.galaxyTypes -> GALAXY
            type in CatalogFilter.nebulaTypes -> NEBULA
            type in CLUSTER_TYPES -> CLUSTER
            else -> OTHER
        }
    }
}
