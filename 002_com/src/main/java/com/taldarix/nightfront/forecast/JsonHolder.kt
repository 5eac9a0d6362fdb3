package com.taldarix.nightfront.forecast

import kotlinx.serialization.json.Json

/**
 * Shared lenient [Json] configuration that ignores unknown keys rather than failing the decode.
 */
internal object JsonHolder {
    val json: Json = Json {
        // Decoding tolerates extra fields and relaxed JSON syntax instead of failing.
        ignoreUnknownKeys = true
        isLenient = true
    }
}
