/*
 * Each constructor argument seeds its own mutableStateOf delegate, so a row is edited field by
 * field and read back through the same property names.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.model.FilterType

/** Mutable, state-backed form state for one planned filter; Compose recomposes on any change. */
class FilterRow(
    filter: FilterType,
    planned: Int,
    exposureSeconds: Int,
    gain: Int,
    offset: Int,
    moonProfileName: String?,
    ditherFrequency: Int = 1,
    readoutMode: Int? = null,
) {
    var filter by mutableStateOf(filter)
    var planned by mutableStateOf(planned)
    var exposureSeconds by mutableStateOf(exposureSeconds)

    var gain by mutableStateOf(gain)
    var offset by mutableStateOf(offset)
    var moonProfileName by mutableStateOf(moonProfileName)

    /**
     * Defaults to 1 when the caller omits it.
     */
    var ditherFrequency by mutableStateOf(ditherFrequency)

    /**
     * Null when no readout mode is given, which is the constructor default.
     */
    var readoutMode by mutableStateOf(readoutMode)
}
