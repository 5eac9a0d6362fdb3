/*
 * Builds the JSON objects of a sequence file, one function per sequencer type, each tagged with an
 * assembly-qualified "$type". Objects get a "$id" drawn from the shared IdCounter, and children
 * point at their container through a "Parent" "$ref" to that id. Because every id comes from one
 * counter, the order of calls fixes every id in the output. The container builders take their own
 * id from the caller. That lets children be built first with that id as their parent, then be
 * passed in as finished condition and item collections.
 */
package com.taldarix.nightfront.sequence

import com.taldarix.nightfront.astro.CoordinateConverter
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Holds no state of its own; whether the "$id" values are unique rests entirely on the IdCounter
 * passed to each call.
 */
internal object SequenceJsonBuilder {
    // Back-reference to an already written object via its "$id".
    private fun parentReference(id: String): JsonObject = buildJsonObject {
        // The backslash stops Kotlin from reading $ref as a string template, so the key written is
        // literally "$ref"; the same applies to every "$id", "$type" and "$values" key here.
        put("\$ref", id)
    }

    /**
     * With the default argument it writes an empty "$values" array but still draws an id.
     */
    fun conditionCollection(idCounter: IdCounter, conditions: List<JsonElement> = emptyList()): JsonObject = buildJsonObject {
        put("\$id", idCounter.nextId())
        put("\$type", "System.Collections.ObjectModel.ObservableCollection`1[[NINA.Sequencer.Conditions.ISequenceCondition, NINA.Sequencer]], System.ObjectModel")
        put("\$values", JsonArray(conditions))
    }

    /**
     * The items are written into "$values" in the order given.
     */
    fun itemCollection(idCounter: IdCounter, items: List<JsonElement>): JsonObject = buildJsonObject {
        put("\$id", idCounter.nextId())
        put("\$type", "System.Collections.ObjectModel.ObservableCollection`1[[NINA.Sequencer.SequenceItem.ISequenceItem, NINA.Sequencer]], System.ObjectModel")
        put("\$values", JsonArray(items))
    }

    /**
     * Always empty, since no builder here produces triggers, yet every container still receives
     * its own collection with its own id.
     */
    fun triggerCollection(idCounter: IdCounter): JsonObject = buildJsonObject {
        put("\$id", idCounter.nextId())
        put("\$type", "System.Collections.ObjectModel.ObservableCollection`1[[NINA.Sequencer.Trigger.ISequenceTrigger, NINA.Sequencer]], System.ObjectModel")
        put("\$values", JsonArray(emptyList()))
    }

    /**
     * Draws one id. centerAndRotate, altitudeCondition and the deep-sky target each nest their own
     * copy with a distinct id rather than sharing one through "$ref".
     */
    fun inputCoordinates(idCounter: IdCounter, ra: Double, dec: Double): JsonObject {
        val raHms = CoordinateConverter.toHms(ra)
        val decDms = CoordinateConverter.toDms(dec, 90)
        return buildJsonObject {
            put("\$id", idCounter.nextId())
            put("\$type", "NINA.Astrometry.InputCoordinates, NINA.Astrometry")
            put("RAHours", raHms.hours)
            put("RAMinutes", raHms.minutes)
            put("RASeconds", raHms.seconds)
            put("NegativeDec", decDms.negative)
            // Degrees carry the sign as well as the NegativeDec flag.
            put("DecDegrees", if (decDms.negative) -decDms.degrees else decDms.degrees)
            put("DecMinutes", decDms.minutes)
            put("DecSeconds", decDms.seconds)
        }
    }

    /**
     * Fixed 1x1 binning. Each call draws a new id, so every Binning field is a separate object.
     */
    fun binningMode(idCounter: IdCounter): JsonObject = buildJsonObject {
        put("\$id", idCounter.nextId())
        put("\$type", "NINA.Core.Model.Equipment.BinningMode, NINA.Core")
        put("X", 1)
        put("Y", 1)
    }

    /**
     * Draws four ids in this order: the FilterInfo, its FlatWizardFilterSettings, that object's
     * Binning, then _autoFocusBinning. The order follows the put calls, because each nested
     * builder runs when its value is computed.
     */
    fun filterInfo(idCounter: IdCounter, name: String, position: Int): JsonObject = buildJsonObject {
        put("\$id", idCounter.nextId())
        put("\$type", "NINA.Core.Model.Equipment.FilterInfo, NINA.Core")
        put("_name", name)
        put("_focusOffset", 0)
        put("_position", position)
        put("_autoFocusExposureTime", -1.0)
        put("_autoFocusFilter", false)
        putJsonObject("FlatWizardFilterSettings") {
            put("\$id", idCounter.nextId())
            put("\$type", "NINA.Core.Model.Equipment.FlatWizardFilterSettings, NINA.Core")
            put("FlatWizardMode", 0)
            put("HistogramMeanTarget", 0.4)
            put("HistogramTolerance", 0.1)
            put("MaxFlatExposureTime", 30.0)
            put("MinFlatExposureTime", 0.01)
            put("MaxAbsoluteFlatDeviceBrightness", 100)
            put("MinAbsoluteFlatDeviceBrightness", 20)
            put("Gain", -1)
            put("Offset", -1)
            put("Binning", binningMode(idCounter))
        }
        put("_autoFocusBinning", binningMode(idCounter))
        put("_autoFocusGain", -1)
        put("_autoFocusOffset", -1)
    }

    /**
     * Uses five ids in total: the SwitchFilter's own, drawn first, then the four drawn inside
     * filterInfo.
     */
    fun switchFilter(idCounter: IdCounter, parentId: String, filterName: String, position: Int): JsonObject = buildJsonObject {
        put("\$id", idCounter.nextId())
        put("\$type", "NINA.Sequencer.SequenceItem.FilterWheel.SwitchFilter, NINA.Sequencer")
        put("Filter", filterInfo(idCounter, filterName, position))
        put("Parent", parentReference(parentId))
        put("ErrorBehavior", 0)
        put("Attempts", 1)
    }

    /**
     * Draws two ids, the item's own and then its Binning's.
     */
    fun takeExposure(
        idCounter: IdCounter,
        parentId: String,
        exposureTime: Int,
        gain: Int,
        offset: Int,
    ): JsonObject = buildJsonObject {
        put("\$id", idCounter.nextId())
        put("\$type", "NINA.Sequencer.SequenceItem.Imaging.TakeExposure, NINA.Sequencer")
        // The Int is written as a double, so 120 becomes 120.0; ExposureCount is fixed at 0.
        put("ExposureTime", exposureTime.toDouble())
        put("Gain", gain)
        put("Offset", offset)
        put("Binning", binningMode(idCounter))
        put("ImageType", "LIGHT")
        put("ExposureCount", 0)
        put("Parent", parentReference(parentId))
        put("ErrorBehavior", 0)
        put("Attempts", 1)
    }

    /**
     * Mode is written as given, including the -1 that FilterChangeTracker passes for a null
     * position.
     */
    fun setReadoutMode(idCounter: IdCounter, parentId: String, mode: Int): JsonObject = buildJsonObject {
        put("\$id", idCounter.nextId())
        put("\$type", "NINA.Sequencer.SequenceItem.Camera.SetReadoutMode, NINA.Sequencer")
        put("Mode", mode)
        put("Parent", parentReference(parentId))
        put("ErrorBehavior", 0)
        put("Attempts", 1)
    }

    /**
     * Carries nothing beyond its parent link and the same ErrorBehavior and Attempts values as the
     * other items.
     */
    fun ditherItem(idCounter: IdCounter, parentId: String): JsonObject = buildJsonObject {
        put("\$id", idCounter.nextId())
        put("\$type", "NINA.Sequencer.SequenceItem.Guider.Dither, NINA.Sequencer")
        put("Parent", parentReference(parentId))
        put("ErrorBehavior", 0)
        put("Attempts", 1)
    }

    /**
     * CompletedIterations is always written as 0. Iterations is not checked, so zero or negative
     * values pass through unchanged.
     */
    fun loopCondition(idCounter: IdCounter, parentId: String, iterations: Int): JsonObject = buildJsonObject {
        put("\$id", idCounter.nextId())
        put("\$type", "NINA.Sequencer.Conditions.LoopCondition, NINA.Sequencer")
        put("CompletedIterations", 0)
        put("Iterations", iterations)
        put("Parent", parentReference(parentId))
    }

    /**
     * Draws two ids, the item's own and then its nested coordinates'. positionAngle is written
     * without any normalizing.
     */
    fun centerAndRotate(
        idCounter: IdCounter,
        parentId: String,
        ra: Double,
        dec: Double,
        positionAngle: Double,
    ): JsonObject = buildJsonObject {
        put("\$id", idCounter.nextId())
        put("\$type", "NINA.Sequencer.SequenceItem.Platesolving.CenterAndRotate, NINA.Sequencer")
        put("PositionAngle", positionAngle)
        put("Inherited", false)
        put("Coordinates", inputCoordinates(idCounter, ra, dec))
        put("Parent", parentReference(parentId))
        put("ErrorBehavior", 0)
        put("Attempts", 1)
    }

    /**
     * ForceCalibration is always false; only the parent link varies between calls.
     */
    fun startGuiding(idCounter: IdCounter, parentId: String): JsonObject = buildJsonObject {
        put("\$id", idCounter.nextId())
        put("\$type", "NINA.Sequencer.SequenceItem.Guider.StartGuiding, NINA.Sequencer")
        put("ForceCalibration", false)
        put("Parent", parentReference(parentId))
        put("ErrorBehavior", 0)
        put("Attempts", 1)
    }

    fun timeCondition(idCounter: IdCounter, parentId: String, epochSeconds: Long, zone: ZoneId): JsonObject {
        // Only the wall-clock hour, minute and second in the given zone are kept, and the date is
        // dropped. For example, epochSeconds 3600 with UTC gives Hours 1, Minutes 0, Seconds 0.
        val localTime = Instant.ofEpochSecond(epochSeconds).atZone(zone)
        return buildJsonObject {
            put("\$id", idCounter.nextId())
            put("\$type", "NINA.Sequencer.Conditions.TimeCondition, NINA.Sequencer")
            put("Hours", localTime.hour)
            put("Minutes", localTime.minute)
            put("Seconds", localTime.second)
            put("MinutesOffset", 0)
            put("Parent", parentReference(parentId))
        }
    }

    /**
     * Draws two ids, the condition's own and then its coordinates'. offset is written as
     * AltitudeOffset unchanged.
     */
    fun altitudeCondition(
        idCounter: IdCounter,
        parentId: String,
        ra: Double,
        dec: Double,
        offset: Double,
    ): JsonObject = buildJsonObject {
        put("\$id", idCounter.nextId())
        put("\$type", "NINA.Sequencer.Conditions.AltitudeCondition, NINA.Sequencer")
        put("AltitudeOffset", offset)
        put("Coordinates", inputCoordinates(idCounter, ra, dec))
        put("Parent", parentReference(parentId))
    }

    /**
     * The caller's id must equal the parentId already given to the children inside conditions and
     * items. The Triggers id is drawn here, so it comes after every child id even though the
     * container's own id was taken earlier.
     */
    fun sequentialContainer(
        idCounter: IdCounter,
        id: String,
        name: String,
        conditions: JsonObject,
        items: JsonObject,
        parentId: String?,
    ): JsonObject = buildJsonObject {
        put("\$id", id)
        put("\$type", "NINA.Sequencer.Container.SequentialContainer, NINA.Sequencer")
        // Strategy gets a "$type" but no "$id", so nothing can refer to it.
        putJsonObject("Strategy") { put("\$type", "NINA.Sequencer.Container.ExecutionStrategy.SequentialStrategy, NINA.Sequencer") }
        put("Name", name)
        put("Conditions", conditions)
        put("IsExpanded", true)
        put("Items", items)
        put("Triggers", triggerCollection(idCounter))
        // A root container has no parent and gets an explicit null.
        put("Parent", parentId?.let(::parentReference) ?: JsonNull)
        put("ErrorBehavior", 0)
        put("Attempts", 1)
    }

    /**
     * parentId is non-null here, so unlike sequentialContainer this container can never be a root.
     * Ids are drawn in this order: Target, its InputCoordinates, ExposureInfoList, then Triggers.
     */
    fun deepSkyObjectContainer(
        idCounter: IdCounter,
        id: String,
        name: String,
        ra: Double,
        dec: Double,
        positionAngle: Double,
        conditions: JsonObject,
        items: JsonObject,
        parentId: String,
        targetId: String?,
    ): JsonObject = buildJsonObject {
        put("\$id", id)
        put("\$type", "NINA.Sequencer.Container.DeepSkyObjectContainer, NINA.Sequencer")
        putJsonObject("Target") {
            put("\$id", idCounter.nextId())
            put("\$type", "NINA.Astrometry.InputTarget, NINA.Astrometry")
            put("Expanded", true)
            put("TargetName", name)
            put("PositionAngle", positionAngle)
            put("InputCoordinates", inputCoordinates(idCounter, ra, dec))
        }
        put("ExposureInfoListExpanded", false)
        putJsonObject("ExposureInfoList") {
            put("\$id", idCounter.nextId())
            put(
                "\$type",
                "NINA.Core.Utility.AsyncObservableCollection`1[[NINA.Sequencer.Utility.ExposureInfo, NINA.Sequencer]], NINA.Core",
            )
            put("\$values", JsonArray(emptyList()))
        }
        putJsonObject("Strategy") {
            put("\$type", "NINA.Sequencer.Container.ExecutionStrategy.SequentialStrategy, NINA.Sequencer")
        }
        put("Name", name)
        // When targetId is null the key is left out entirely rather than written as null.
        if (targetId != null) {
            put("NightFrontTargetId", targetId)
        }
        put("Conditions", conditions)
        put("IsExpanded", true)
        put("Items", items)
        put("Triggers", triggerCollection(idCounter))
        put("Parent", parentReference(parentId))
        put("ErrorBehavior", 0)
        put("Attempts", 1)
    }
}
