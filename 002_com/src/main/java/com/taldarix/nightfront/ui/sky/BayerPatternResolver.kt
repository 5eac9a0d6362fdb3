package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.model.ImagingOptics
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.ModeResolver
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.skymap.PostSystem
import com.taldarix.nightfront.ui.BlinkReviewer
import com.taldarix.nightfront.ui.ProjectView
import java.util.WeakHashMap

/**
 * Detects the sensor type and Bayer pattern from frame headers and builds frame records
 * with the mode resolved for that sensor.
 */
internal object BayerPatternResolver {
    /**
     * Unknown means no headers were seen, Mono means headers were seen but none had a pattern, and
     * Color holds the trimmed pattern.
     */
    sealed interface SensorType {
        data object Unknown : SensorType
        data object Mono : SensorType
        data class Color(val bayerPattern: String) : SensorType
    }

    fun buildFrameRecord(
        name: String,
        label: String,
        optics: ImagingOptics?,
        mode: Int,
        tool: CalibrationTool,
        settings: StackingSettings,
        sensor: SensorType
    ): PostSystem {
        val fastIntegration = settings.drizzle
        val colorSensor = sensor as? SensorType.Color
        val bayerPattern = colorSensor?.bayerPattern
        val resolved = ModeResolver.resolveForTool(mode, tool, bayerPattern, fastIntegration)
        // For an unknown sensor, flag the record when the resolved mode differs from the one
        // an RGGB pattern would give.
        val resampleUnconfirmed = sensor == SensorType.Unknown && resolved != ModeResolver.resolveForTool(mode, tool, "RGGB", fastIntegration)
        return PostSystem(
            id = name,
            name = label,
            optics = optics,
            resample = resolved,
            drizzle = settings.effectiveDrizzleScale,
            mayHaveColorLights = resampleUnconfirmed
        )
    }

    // Resolves the sensor from the first list's headers, falling back to the second list's
    // headers when the first yields an unknown type.
    fun detectSensorType(lights: List<ProjectView>, otherLights: List<ProjectView> = emptyList()): SensorType {
        val fromColor = resolveFromTexts(lights.asSequence().flatMap { colorEntries(it) })
        // Only Unknown falls back to the second list. A Mono result from the first list is
        // returned as is.
        if (fromColor != SensorType.Unknown) return fromColor
        return resolveFromTexts(otherLights.asSequence().flatMap { monoEntries(it) })
    }

    private class CacheEntry(
        val inputs: List<ProjectView>,
        val sources: List<ProjectView>,
        val result: SensorType
    )

    /**
     * Keys are held weakly, so an entry goes away once its reviewer is no longer referenced.
     * WeakHashMap is not thread-safe, so every access locks on it.
     */
    private val cache = WeakHashMap<BlinkReviewer, CacheEntry>()

    // Caches the detected type per reviewer and reuses it while both lists are still the
    // same instances as when it was computed.
    fun sensorTypeFor(blink: BlinkReviewer?): SensorType {
        /**
         * Unknown is returned here without being cached.
         */
        if (blink == null || blink.loadedSource == null) return SensorType.Unknown
        val lights = blink.primaryViews
        val otherLights = blink.secondaryViews
        synchronized(cache) {
            // The lists are compared by identity, so a new list with equal contents still triggers
            // a fresh detection.
            cache[blink]?.let { if (it.inputs === lights && it.sources === otherLights) return it.result }
        }
        /**
         * Detection runs outside the lock. Two concurrent callers may both compute, and the later
         * write replaces the earlier one.
         */
        val result = detectSensorType(lights, otherLights)
        synchronized(cache) {
            cache[blink] = CacheEntry(lights, otherLights, result)
        }
        return result
    }

    /**
     * The sequence is lazy, so headers after the first non-blank pattern are never read.
     */
    private fun resolveFromTexts(headers: Sequence<FrameHeader>): SensorType {
        var found = false
        headers.forEach { header ->
            found = true
            val pattern = header.bayerPattern
            // A pattern such as " RGGB " becomes Color("RGGB").
            if (!pattern.isNullOrBlank()) return SensorType.Color(pattern.trim())
        }
        return if (found) SensorType.Mono else SensorType.Unknown
    }

    private fun colorEntries(rig: ProjectView): Sequence<FrameHeader> = rig.lights.asSequence()

    private fun monoEntries(rig: ProjectView): Sequence<FrameHeader> = rig.lights.asSequence()
}
