package com.taldarix.nightfront.processing

/**
 * Sealed, so a when over a result can be exhaustive without else.
 */
sealed class KeyCheck {
    object Match : KeyCheck()

    /** The light's and the master's values for a key that disagreed. */
    data class Mismatch(val key: String, val lightValue: String, val masterValue: String) : KeyCheck()

    /** One side carries no comparable value for the key. */
    data class Unknown(val key: String, val silentSide: String) : KeyCheck()
}
