package com.taldarix.nightfront.processing

/**
 * Compares a light value vs. a master value for one key and builds
 * the matching [KeyCheck]. A side that is `null` yields
 * [KeyCheck.Unknown] naming that side.
 */
public fun <T : Any> describeDifference(
    key: String,
    lightValue: T?,
    masterValue: T?,
): KeyCheck = when {
    // Must come first, so two absent values count as a match instead of Unknown naming the light
    // side.
    lightValue == null && masterValue == null -> KeyCheck.Match
    lightValue == null -> KeyCheck.Unknown(key = key, silentSide = "light")
    masterValue == null -> KeyCheck.Unknown(key = key, silentSide = "master")
    // Uses equals; a mismatch keeps only the toString forms.
    lightValue == masterValue -> KeyCheck.Match
    else -> KeyCheck.Mismatch(
        key = key,
        lightValue = lightValue.toString(),
        masterValue = masterValue.toString(),
    )
}
