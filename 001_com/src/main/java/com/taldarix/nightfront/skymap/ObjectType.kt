/*
 * Assigns each catalog object type code a drawing category through classify, falling back to OTHER
 * for any code no branch recognises.
 */
package com.taldarix.nightfront.skymap

/** Sky map drawing category of a catalog object type code. */
enum class ObjectType {
    GALAXY,
    NEBULA,
    DARK,
    CLUSTER,
    OTHER;

    companion object {

        private val CLUSTER_TYPES = setOf("OCl", "GCl", "Cl+N", "*Ass")

        /**
         * The first matching branch wins, so "DrkN" is DARK even if a discovery set also lists it.
         */
        fun classify(code: String): ObjectType = when {
            code == "DrkN" -> DARK
            com.taldarix.nightfront.discovery.ObjectType.galaxyTypes().contains(code) -> GALAXY
            com.taldarix.nightfront.discovery.ObjectType.nebulaTypes().contains(code) -> NEBULA
            code in CLUSTER_TYPES -> CLUSTER
            else -> OTHER
        }
    }
}
