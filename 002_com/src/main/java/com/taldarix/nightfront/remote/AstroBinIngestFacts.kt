package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.AstroBinAcquisitionCsv
import kotlinx.serialization.Serializable

/**
 * The capture facts an AstroBin ingest needs alongside its staged files.
 * [fNumber] and [mosaicName] are optional in the encoding; every other member
 * must be present.
 */
@Serializable
data class AstroBinIngestFacts(
    /** Per file, by its name: the frame facts taken from its header. */
    val headers: Map<String, AstroBinFrameFact>,
    /** Each capture group's output stem, keyed by the group. */
    val groupStems: Map<String, String>,
    /** The registry filters for this ingest. */
    val registry: List<AstroBinAcquisitionCsv.RegistryFilter>,
    /** The catalogued f-number; null when none is catalogued. */
    val fNumber: Double? = null,
    /** The mosaic's name; null for a plain capture. */
    val mosaicName: String? = null,
    /** The observing zone. */
    val zoneId: String,
)
