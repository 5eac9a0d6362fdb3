package com.taldarix.nightfront.discovery

/** Object type codes that are excluded. */
val excludedObjectTypes: Set<String> = setOf(
    "OCl",
    "GCl",
    "Cl+N",
    "SNR",
    "*Ass",
    "GClus"
)
