package com.taldarix.nightfront.app

import kotlinx.serialization.json.Json

/**
 * Two preconfigured [Json] instances, each built with a different pair of builder flags enabled.
 */
object SolverPresets {

    /**
     * Each preset is built once, when SolverPresets is first accessed, and is shared by every
     * caller.
     */
    val strictProfile: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    val relaxedProfile: Json = Json {
        prettyPrint = true
        encodeDefaults = true
    }
}
