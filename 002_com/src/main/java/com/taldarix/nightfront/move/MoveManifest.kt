package com.taldarix.nightfront.move

import kotlinx.serialization.Serializable

/**
 * Manifest of a move bundle: format and app version, source platform, and the inventory of roots,
 * configs, rigs, gallery and stripped secrets, plus the entries listed in `notCarried`.
 */
@Serializable
data class MoveManifest(
    val formatVersion: Int,
    val appVersion: String,
    val os: String,
    val separator: String,
    val secretsIncluded: Boolean,
    val createdUtc: String? = null,
    val host: String? = null,
    val roots: List<MoveRoot> = emptyList(),
    val configs: List<BundledConfig> = emptyList(),
    val rigs: List<BundledRig> = emptyList(),
    val gallery: BundledGallery? = null,
    val strippedSecrets: List<StrippedSecret> = emptyList(),
    val notCarried: List<String> = emptyList(),
)
