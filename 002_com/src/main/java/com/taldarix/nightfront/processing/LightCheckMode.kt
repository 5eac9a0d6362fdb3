package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * How the light set is to be quality-checked.
 */
sealed interface LightCheckMode {
    /**
     * The light set was already checked by the dispatcher.
     */
    data object CheckedByDispatcher : LightCheckMode

    /**
     * Check the light set, excluding [waivedLights].
     */
    data class Check(
        val waivedLights: Set<Path>,
    ) : LightCheckMode
}
