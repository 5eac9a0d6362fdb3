/*
 * Holds filter parameters as Compose snapshot state, so any composable that reads a property
 * recomposes when it is set. Each public property is a plain pass-through to a private state
 * holder, and the default filters are exposed as a live observable list.
 */
package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

class FilterSettings(
    name: String,
    separationDeg: Double,
    widthDays: Double,
    relaxScale: Int,
    minAltDeg: Double,
    maxAltDeg: Double,
    defaultFilters: List<String> = emptyList()
) {
    /**
     * Constructor arguments only seed the initial values; later changes go through the properties
     * below.
     */
    private var nameState by mutableStateOf(name)
    private var separationDegState by mutableStateOf(separationDeg)
    private var widthDaysState by mutableStateOf(widthDays)
    private var relaxScaleState by mutableStateOf(relaxScale)
    private var minAltDegState by mutableStateOf(minAltDeg)
    private var maxAltDegState by mutableStateOf(maxAltDeg)
    /**
     * Copies the given filters into a new observable list, so later edits to the caller's list are
     * not seen here.
     */
    private val defaultFilterList = mutableStateListOf<String>().apply { addAll(defaultFilters) }

    var name: String
        get() = nameState
        set(value) {
            nameState = value
        }

    var separationDeg: Double
        get() = separationDegState
        set(value) {
            separationDegState = value
        }

    var widthDays: Double
        get() = widthDaysState
        set(value) {
            widthDaysState = value
        }

    var relaxScale: Int
        get() = relaxScaleState
        set(value) {
            relaxScaleState = value
        }

    var minAltDeg: Double
        get() = minAltDegState
        set(value) {
            minAltDegState = value
        }

    var maxAltDeg: Double
        get() = maxAltDegState
        set(value) {
            maxAltDegState = value
        }

    /**
     * Returns the held list itself, so callers' adds and removes change this object's state
     * directly.
     */
    val defaultFilters: SnapshotStateList<String>
        get() = defaultFilterList
}
