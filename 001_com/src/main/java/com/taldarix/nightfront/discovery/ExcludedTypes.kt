package com.taldarix.nightfront.discovery

/** Object type codes (star clusters, associations, supernova remnants) that are excluded. */
val EXCLUDED_TYPES: Set<String> = setOf("OCl", "GCl", "Cl+N", "SNR", "*Ass", "GClus")
