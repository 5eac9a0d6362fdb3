package com.taldarix.nightfront.skymap

/**
 * What a cone query brought back: the stars, or the reason there are none.
 */
sealed interface ConeResult {
    class Loaded(val table: StarTable) : ConeResult

    /**
     * `offline` marks a request that never went out or never reached VizieR.
     */
    data class Unavailable(val offline: Boolean, val detail: String) : ConeResult
}
