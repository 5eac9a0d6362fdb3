package com.taldarix.nightfront.export

/**
 * Name and object type reported for a target by the orbitals lookup.
 */
data class OrbitalsIdentity(
    val orbitalsName: String?,
    val objectType: Int?,
)
