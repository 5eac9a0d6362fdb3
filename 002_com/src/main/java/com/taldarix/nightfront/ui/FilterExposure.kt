package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.model.FilterType

/** One row of a filter and an exposure in whole seconds. The filter is held as [FilterType] and
 * crosses in and out as text. */
class FilterExposure(
    filter: String,
    exposureSeconds: Int,
) {
    /** Backing state of the filter selector. */
    private var filterState by mutableStateOf(FilterType.fromName(filter))

    /**
     * Text round-trips through FilterType, so reading this back gives the parsed type's wire form,
     * which may differ from the text that was set.
     */
    var filter: String
        get() = filterState.wire
        set(value) {
            filterState = FilterType.fromName(value)
        }

    /** Backing state of the exposure. */
    private var exposureState by mutableStateOf(exposureSeconds)

    /**
     * Stored as given with no range check. The state backing lets Compose redraw when it changes.
     */
    var exposureSeconds: Int
        get() = exposureState
        set(value) {
            exposureState = value
        }
}
