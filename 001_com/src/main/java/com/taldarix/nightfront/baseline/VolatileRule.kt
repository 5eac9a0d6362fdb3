package com.taldarix.nightfront.baseline

/** One volatile-field rule: where ([role], [path]), what shape ([kind]), and whether ([mintedOnly]). */
data class VolatileRule(
    val role: ArtifactKind,
    val path: String,
    val kind: VolatileKind,
    val mintedOnly: Boolean,
    val source: String,
)
