/*
 * Holds the editable values of one moon profile as Compose snapshot state, so UI that reads them
 * is redrawn when they change, and turns them into an immutable MoonProfileConfig. Each single
 * value sits in its own private state holder behind a public var. The filters are a state list
 * changed in place, while the tables list is swapped as a whole. toProfileConfig reads every value
 * at the moment it is called.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.taldarix.nightfront.app.MoonProfileConfig
import com.taldarix.nightfront.app.MoonTableConfig

/**
 * Observable edit state of one moon profile. Each value sits in its own snapshot state;
 * [toProfileConfig] copies the current values into an immutable [MoonProfileConfig].
 */
class MoonProfileDraft(
    name: String,
    separationDeg: Double,
    widthDays: Double,
    relaxScale: Int,
    minAltDeg: Double,
    maxAltDeg: Double,
    defaultFilters: List<String> = emptyList(),
    tables: List<MoonTableConfig> = emptyList(),
    efficiencyThresholdPct: Double? = null,
) {
    /**
     * Each value has its own holder, so setting one value only updates readers of that value.
     */
    private val nameState = mutableStateOf(name)
    private val separationDegState = mutableStateOf(separationDeg)
    private val widthDaysState = mutableStateOf(widthDays)
    private val relaxScaleState = mutableStateOf(relaxScale)
    private val minAltDegState = mutableStateOf(minAltDeg)
    private val maxAltDegState = mutableStateOf(maxAltDeg)
    /**
     * The caller's list is copied here, so later changes to it never reach the draft, and adding
     * or removing an entry updates readers.
     */
    val defaultFilters = mutableStateListOf<String>().also { it.addAll(defaultFilters) }
    /**
     * Readers only see a change to the tables when a new list is assigned through tables.
     */
    private val tablesState = mutableStateOf(tables)
    private val efficiencyThresholdPctState = mutableStateOf(efficiencyThresholdPct)
    var name: String
        get() = nameState.value
        set(v) { nameState.value = v }
    var separationDeg: Double
        get() = separationDegState.value
        set(v) { separationDegState.value = v }
    var widthDays: Double
        get() = widthDaysState.value
        set(v) { widthDaysState.value = v }
    var relaxScale: Int
        get() = relaxScaleState.value
        set(v) { relaxScaleState.value = v }
    var minAltDeg: Double
        get() = minAltDegState.value
        set(v) { minAltDegState.value = v }
    var maxAltDeg: Double
        get() = maxAltDegState.value
        set(v) { maxAltDegState.value = v }
    var tables: List<MoonTableConfig>
        get() = tablesState.value
        set(v) { tablesState.value = v }
    var efficiencyThresholdPct: Double?
        get() = efficiencyThresholdPctState.value
        set(v) { efficiencyThresholdPctState.value = v }

    /** Builds a config from the current values; the filter list is copied. */
    fun toProfileConfig(): MoonProfileConfig =
        MoonProfileConfig(
            name, separationDeg, widthDays, relaxScale,
            minAltDeg, maxAltDeg, defaultFilters.toList(), tables, efficiencyThresholdPct,
        )
}
