package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * The blink-rejection manifest: a serializable roll-up of
 * user-rejected blink frames.
 *
 * @property schemaVersion version of the payload shape; defaults to 1.
 * @property rejected the user-rejected entries. Empty is valid.
 */
@Serializable
public data class BlinkRejectionManifest(
    val schemaVersion: Int = 1,
    val rejected: List<BlinkRejection> = emptyList(),
)
