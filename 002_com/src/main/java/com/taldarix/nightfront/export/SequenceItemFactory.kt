/*
 * Builds the JSON objects of a NINA sequence file. Each function returns one JsonObject whose
 * "$type" names the .NET type to load, and most of them draw a "$id" from a shared IdSequence.
 * Containers nest their children inside "Conditions", "Items" and "Triggers" collections. Each
 * child points back to its container only through a "$ref" object that holds the container's id.
 * One IdSequence is passed through every builder, and nested builders draw from it as they run, so
 * ids are drawn in the order the calls are made. Containers take their own id as an argument, so a
 * caller can draw it first and give it to the children that reference it.
 */
package com.taldarix.nightfront.export

import com.taldarix.nightfront.astro.AngleFormat
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Builds {"$ref": id}, the by-id back-pointer written into every "Parent" field. The id is written
 * exactly as given, so it resolves only if some object in the same document carries that "$id".
 */
private fun reference(id: String): JsonObject = buildJsonObject {
    // The backslash escapes Kotlin's string template, so the key is the literal text "$ref" rather
    // than an interpolated variable; every "$id", "$type" and "$values" key in this file relies on
    // the same escape.
    put("\$ref", id)
}

// --- shared collections and reused value structures ---

fun conditionsCollection(
    ids: IdSequence,
    conditions: List<JsonElement> = emptyList()
): JsonObject = buildJsonObject {
    // The conditions are arguments, so they were built before this call and their ids were drawn
    // before this collection's own id.
    put("\$id", ids.nextId())
    put(
        "\$type",
        "System.Collections.ObjectModel.ObservableCollection`1" +
            "[[NINA.Sequencer.Conditions.ISequenceCondition, NINA.Sequencer]], System.ObjectModel"
    )
    // With the default empty list this still writes an object with an id, a type and "$values":
    // [], never a bare array or null.
    put("\$values", JsonArray(conditions))
}

fun sequenceItemsCollection(ids: IdSequence, items: List<JsonElement>): JsonObject = buildJsonObject {
    put("\$id", ids.nextId())
    put(
        "\$type",
        "System.Collections.ObjectModel.ObservableCollection`1" +
            "[[NINA.Sequencer.SequenceItem.ISequenceItem, NINA.Sequencer]], System.ObjectModel"
    )
    // The items keep the order of the list passed in.
    put("\$values", JsonArray(items))
}

fun triggersCollection(ids: IdSequence): JsonObject = buildJsonObject {
    put("\$id", ids.nextId())
    put(
        "\$type",
        "System.Collections.ObjectModel.ObservableCollection`1" +
            "[[NINA.Sequencer.Trigger.ISequenceTrigger, NINA.Sequencer]], System.ObjectModel"
    )
    // This collection is always empty. orbitalObjectContainer builds its own triggers collection
    // when it has triggers to carry.
    put("\$values", JsonArray(emptyList()))
}

/** NINA's input coordinates: the position in sexagesimal form. */
fun inputCoordinates(ids: IdSequence, raDegrees: Double, decDegrees: Double): JsonObject {
    val ra = AngleFormat.toHms(raDegrees)
    val dec = AngleFormat.toDms(decDegrees)
    // The wrapper's id is drawn only after both angles are converted, and before any field is
    // written.
    return buildJsonObject {
        put("\$id", ids.nextId())
        put("\$type", "NINA.Astrometry.InputCoordinates, NINA.Astrometry")
        put("RAHours", ra.hours)
        put("RAMinutes", ra.minutes)
        put("RASeconds", ra.seconds)
        put("NegativeDec", dec.negative)
        // negated when NegativeDec is set
        put("DecDegrees", if (dec.negative) -dec.degrees else dec.degrees)
        put("DecMinutes", dec.minutes)
        put("DecSeconds", dec.seconds)
    }
}

fun binningMode(ids: IdSequence, binning: Int = 1): JsonObject = buildJsonObject {
    put("\$id", ids.nextId())
    put("\$type", "NINA.Core.Model.Equipment.BinningMode, NINA.Core")
    // The one argument sets both axes, so binning 2 writes X 2 and Y 2; this builder cannot
    // express unequal binning.
    put("X", binning)
    put("Y", binning)
}

// --- items ---

fun filterInfo(ids: IdSequence, name: String, position: Int): JsonObject = buildJsonObject {
    // Four ids are drawn per call, in this order: the FilterInfo itself, its
    // FlatWizardFilterSettings, that block's Binning, then _autoFocusBinning.
    put("\$id", ids.nextId())
    put("\$type", "NINA.Core.Model.Equipment.FilterInfo, NINA.Core")
    put("_name", name)
    put("_focusOffset", 0)
    put("_position", position)
    put("_autoFocusExposureTime", -1.0)
    put("_autoFocusFilter", false)
    putJsonObject("FlatWizardFilterSettings") {
        put("\$id", ids.nextId())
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
        put("Binning", binningMode(ids))
    }
    put("_autoFocusBinning", binningMode(ids))
    put("_autoFocusGain", -1)
    put("_autoFocusOffset", -1)
}

fun switchFilter(
    ids: IdSequence,
    parent: String,
    filterName: String,
    position: Int
): JsonObject = buildJsonObject {
    put("\$id", ids.nextId())
    put("\$type", "NINA.Sequencer.SequenceItem.FilterWheel.SwitchFilter, NINA.Sequencer")
    // The filter object is built inside this instruction after the instruction's own id, so its
    // four ids follow it.
    put("Filter", filterInfo(ids, filterName, position))
    put("Parent", reference(parent))
    put("ErrorBehavior", 0)
    put("Attempts", 1)
}

fun takeExposure(
    ids: IdSequence,
    parent: String,
    exposureTime: Int,
    gain: Int,
    offset: Int,
    binning: Int = 1
): JsonObject = buildJsonObject {
    put("\$id", ids.nextId())
    put("\$type", "NINA.Sequencer.SequenceItem.Imaging.TakeExposure, NINA.Sequencer")
    // The Int is widened to Double, so an input of 30 is written as 30.0 rather than 30.
    put("ExposureTime", exposureTime.toDouble())
    put("Gain", gain)
    put("Offset", offset)
    put("Binning", binningMode(ids, binning))
    // Every exposure built here is written as a LIGHT frame with ExposureCount starting at 0,
    // whatever the caller passes.
    put("ImageType", "LIGHT")
    put("ExposureCount", 0)
    put("Parent", reference(parent))
    put("ErrorBehavior", 0)
    put("Attempts", 1)
}

fun setReadoutMode(
    ids: IdSequence,
    parent: String,
    mode: Int
): JsonObject = buildJsonObject {
    put("\$id", ids.nextId())
    put("\$type", "NINA.Sequencer.SequenceItem.Camera.SetReadoutMode, NINA.Sequencer")
    put("Mode", mode)
    put("Parent", reference(parent))
    put("ErrorBehavior", 0)
    put("Attempts", 1)
}

/** NINA's guider dither instruction. */
fun dither(ids: IdSequence, parent: String): JsonObject = buildJsonObject {
    put("\$id", ids.nextId())
    put("\$type", "NINA.Sequencer.SequenceItem.Guider.Dither, NINA.Sequencer")
    put("Parent", reference(parent))
    put("ErrorBehavior", 0)
    put("Attempts", 1)
}

fun loopCondition(
    ids: IdSequence,
    parent: String,
    iterations: Int
): JsonObject = buildJsonObject {
    put("\$id", ids.nextId())
    put("\$type", "NINA.Sequencer.Conditions.LoopCondition, NINA.Sequencer")
    // Each condition starts with CompletedIterations at 0, so iterations 5 writes a fresh count of
    // 0 out of 5.
    put("CompletedIterations", 0)
    put("Iterations", iterations)
    put("Parent", reference(parent))
}

fun centerAndRotate(
    ids: IdSequence,
    parent: String,
    raDegrees: Double,
    decDegrees: Double,
    positionAngle: Double,
    inherited: Boolean = false
): JsonObject = buildJsonObject {
    // Two ids are drawn per call: the instruction first, then its input coordinates.
    put("\$id", ids.nextId())
    put("\$type", "NINA.Sequencer.SequenceItem.Platesolving.CenterAndRotate, NINA.Sequencer")
    // The angle is written as given, with no wrapping into a range.
    put("PositionAngle", positionAngle)
    put("Inherited", inherited)
    put("Coordinates", inputCoordinates(ids, raDegrees, decDegrees))
    put("Parent", reference(parent))
    put("ErrorBehavior", 0)
    put("Attempts", 1)
}

/**
 * NINA's altitude condition for the given position, with [altitudeOffset]
 * degrees as the offset.
 */
fun altitudeCondition(
    ids: IdSequence,
    parent: String,
    raDegrees: Double,
    decDegrees: Double,
    altitudeOffset: Double
): JsonObject = buildJsonObject {
    put("\$id", ids.nextId())
    put("\$type", "NINA.Sequencer.Conditions.AltitudeCondition, NINA.Sequencer")
    // The offset is written unchanged, and the coordinates below draw their id after the
    // condition's own.
    put("AltitudeOffset", altitudeOffset)
    put("Coordinates", inputCoordinates(ids, raDegrees, decDegrees))
    put("Parent", reference(parent))
}

fun startGuiding(ids: IdSequence, parent: String): JsonObject = buildJsonObject {
    put("\$id", ids.nextId())
    put("\$type", "NINA.Sequencer.SequenceItem.Guider.StartGuiding, NINA.Sequencer")
    put("ForceCalibration", false)
    put("Parent", reference(parent))
    put("ErrorBehavior", 0)
    put("Attempts", 1)
}

/**
 * NINA's time condition set to the local time of [epochSeconds] in [zone].
 * The UTC instant is added under a NightFront key, which one depending on [untilUtc].
 */
fun timeCondition(
    ids: IdSequence,
    parent: String,
    epochSeconds: Long,
    zone: ZoneId,
    untilUtc: Boolean = false
): JsonObject {
    // Only the local clock fields of this zoned time are written, so the date is dropped. With a
    // zone at UTC+2, an instant at 21:30:15 UTC writes Hours 23, Minutes 30, Seconds 15. An
    // instant at 22:30:00 UTC wraps to Hours 0.
    val local = Instant.ofEpochSecond(epochSeconds).atZone(zone)
    return buildJsonObject {
        put("\$id", ids.nextId())
        put("\$type", "NINA.Sequencer.Conditions.TimeCondition, NINA.Sequencer")
        put("Hours", local.hour)
        put("Minutes", local.minute)
        put("Seconds", local.second)
        put("MinutesOffset", 0)
        // Instant.toString gives the ISO-8601 UTC form ending in Z, so the exact instant survives
        // next to the date-less local fields. The flag picks only which key holds it.
        put(
            if (untilUtc) "NightFrontUntilUtc" else "NightFrontTimeUtc",
            Instant.ofEpochSecond(epochSeconds).toString()
        )
        put("Parent", reference(parent))
    }
}

fun waitForTime(
    ids: IdSequence,
    parent: String,
    epochSeconds: Long,
    zone: ZoneId
): JsonObject {
    // This uses the same zone conversion as timeCondition, but the UTC copy always goes under the
    // until key.
    val local = Instant.ofEpochSecond(epochSeconds).atZone(zone)
    return buildJsonObject {
        put("\$id", ids.nextId())
        put("\$type", "NINA.Sequencer.SequenceItem.Utility.WaitForTime, NINA.Sequencer")
        put("Hours", local.hour)
        put("Minutes", local.minute)
        put("Seconds", local.second)
        put("MinutesOffset", 0)
        // the exact UTC instant alongside NINA's local time fields
        put("NightFrontUntilUtc", Instant.ofEpochSecond(epochSeconds).toString())
        put("Parent", reference(parent))
        put("ErrorBehavior", 0)
        put("Attempts", 1)
    }
}

/** NINA's autofocus instruction, marked as the transit autofocus. */
fun runAutofocus(
    ids: IdSequence,
    parent: String
): JsonObject {
    return buildJsonObject {
        put("\$id", ids.nextId())
        put("\$type", "NINA.Sequencer.SequenceItem.Autofocus.RunAutofocus, NINA.Sequencer")
        put("NightFrontFocus", "transit-autofocus")
        put("Parent", reference(parent))
        put("ErrorBehavior", 0)
        put("Attempts", 1)
    }
}

/** NINA's relative focuser move, tagged with a NightFrontFocus value. */
fun moveFocuserRelative(
    ids: IdSequence,
    parent: String,
    relativePosition: Int,
    nightFrontFocus: String
): JsonObject {
    return buildJsonObject {
        put("\$id", ids.nextId())
        put(
            "\$type",
            "NINA.Sequencer.SequenceItem.Focuser.MoveFocuserRelative, NINA.Sequencer"
        )
        // The step is written unchanged, sign included, and the NightFrontFocus tag is whatever
        // text the caller supplies.
        put("RelativePosition", relativePosition)
        put("NightFrontFocus", nightFrontFocus)
        put("Parent", reference(parent))
        put("ErrorBehavior", 0)
        put("Attempts", 1)
    }
}

fun coolCamera(
    ids: IdSequence,
    parent: String,
    temperature: Int,
    nightFrontCooling: String
): JsonObject = buildJsonObject {
    put("\$id", ids.nextId())
    put("\$type", "NINA.Sequencer.SequenceItem.Camera.CoolCamera, NINA.Sequencer")
    // The Int target is widened, so -10 is written as -10.0. Duration is always 0.0.
    put("Temperature", temperature.toDouble())
    put("Duration", 0.0)
    put("NightFrontCooling", nightFrontCooling)
    put("Parent", reference(parent))
    put("ErrorBehavior", 0)
    put("Attempts", 1)
}

/**
 * The plugin's transit exposure picker. Optional settings are written only
 * when present; the host star block needs both RA and Dec.
 */
fun pickTransitExposure(
    ids: IdSequence,
    parent: String,
    reservationId: String,
    hostTargetId: String?,
    filterName: String,
    listedExposures: List<Int>,
    seedExposureSeconds: Int?,
    peakCeilingFraction: Double,
    gain: Int,
    offset: Int,
    setupEndsUtc: String,
    darkSetTemperatureC: Int?,
    coolingBudgetSeconds: Long?,
    exposureFinder: String?,
    hostStar: ShiftedOrbit?,
    maxExposureSeconds: Int?,
    binning: Int
): JsonObject = buildJsonObject {
    // Only two ids are drawn per call, this item's and then its binning's. The HostStar and
    // comparison-star objects below carry no "$id".
    put("\$id", ids.nextId())
    put(
        "\$type",
        "SampleDev.NINA.Nightfront.Sequencer.NightFrontPickTransitExposure, " +
            "SampleDev.NINA.Nightfront"
    )
    put("ReservationId", reservationId)
    hostTargetId?.let { put("HostTargetId", it) }
    put("FilterName", filterName)
    // The exposures keep the caller's order, and an empty list writes [].
    put("ListedExposures", JsonArray(listedExposures.map { JsonPrimitive(it) }))
    // MatchDarkLibrary is always written as true, with no parameter to change it.
    put("MatchDarkLibrary", true)
    seedExposureSeconds?.let { put("SeedExposureSeconds", it) }
    put("PeakCeilingFraction", peakCeilingFraction)
    maxExposureSeconds?.let { put("MaxExposureSeconds", it) }
    put("Gain", gain)
    put("Offset", offset)
    put("Binning", binningMode(ids, binning))
    put("SetupEndsUtc", setupEndsUtc)
    darkSetTemperatureC?.let { put("DarkSetTemperatureC", it) }
    coolingBudgetSeconds?.let { put("CoolingBudgetSeconds", it) }
    exposureFinder?.let { put("ExposureFinder", it) }
    hostStar?.let { hs ->
        val raDeg = hs.raDeg
        val decDeg = hs.decDeg
        if (raDeg != null && decDeg != null) {
            putJsonObject("HostStar") {
                put("RaDeg", raDeg)
                put("DecDeg", decDeg)
                hs.pixelScale?.let { put("VMag", it) }
            }
        }
        if (hs.segments.isNotEmpty()) {
            put("ComparisonStars", JsonArray(hs.segments.map { cs ->
                buildJsonObject {
                    put("Name", cs.name)
                    put("RaDeg", cs.raDeg)
                    put("DecDeg", cs.decDeg)
                    put("VMag", cs.vMag)
                }
            }))
        }
    }
    put("Parent", reference(parent))
    // ErrorBehavior is 1 here, while every other builder in this file writes 0.
    put("ErrorBehavior", 1)
    put("Attempts", 1)
}

// --- containers ---

fun sequentialContainer(
    ids: IdSequence,
    id: String,
    name: String,
    conditions: JsonObject,
    items: JsonObject,
    parent: String?,
    extras: Map<String, JsonElement> = emptyMap()
): JsonObject = buildJsonObject {
    // The container's "$id" is the id argument rather than a fresh draw. The only draw from ids in
    // this function is the triggers collection's.
    put("\$id", id)
    put("\$type", "NINA.Sequencer.Container.SequentialContainer, NINA.Sequencer")
    putJsonObject("Strategy") {
        put("\$type", "NINA.Sequencer.Container.ExecutionStrategy.SequentialStrategy, NINA.Sequencer")
    }
    put("Name", name)
    // The extras are put before the fixed keys that follow. Since a later put with the same key
    // replaces the earlier value, extras cannot override Conditions, Items, Triggers, Parent,
    // ErrorBehavior, Attempts or IsExpanded. They can replace $id, $type, Strategy and Name.
    extras.forEach { (key, value) -> put(key, value) }
    put("Conditions", conditions)
    put("IsExpanded", true)
    put("Items", items)
    put("Triggers", triggersCollection(ids))
    // A null parent writes an explicit JSON null, which is how a top-level container is expressed.
    put("Parent", parent?.let(::reference) ?: JsonNull)
    put("ErrorBehavior", 0)
    put("Attempts", 1)
}

/** NINA's deep-sky object container around a target with the given position. */
fun deepSkyObjectContainer(
    ids: IdSequence,
    id: String,
    name: String,
    raDegrees: Double,
    decDegrees: Double,
    positionAngle: Double,
    conditions: JsonObject,
    items: JsonObject,
    parent: String,
    extras: Map<String, JsonElement>,
    nightFrontTargetId: String?
): JsonObject = buildJsonObject {
    put("\$id", id)
    put("\$type", "NINA.Sequencer.Container.DeepSkyObjectContainer, NINA.Sequencer")
    putJsonObject("Target") {
        // The ids are drawn in this order: Target, its input coordinates, the ExposureInfoList,
        // then the triggers collection. The container's own id comes from the argument.
        put("\$id", ids.nextId())
        put("\$type", "NINA.Astrometry.InputTarget, NINA.Astrometry")
        put("Expanded", true)
        // The same name fills both the target's TargetName and the container's Name.
        put("TargetName", name)
        put("PositionAngle", positionAngle)
        put("InputCoordinates", inputCoordinates(ids, raDegrees, decDegrees))
    }
    put("ExposureInfoListExpanded", false)
    putJsonObject("ExposureInfoList") {
        put("\$id", ids.nextId())
        put(
            "\$type",
            "NINA.Core.Utility.AsyncObservableCollection`1" +
                "[[NINA.Sequencer.Utility.ExposureInfo, NINA.Sequencer]], NINA.Core"
        )
        put("\$values", JsonArray(emptyList()))
    }
    putJsonObject("Strategy") {
        put("\$type", "NINA.Sequencer.Container.ExecutionStrategy.SequentialStrategy, NINA.Sequencer")
    }
    put("Name", name)
    if (nightFrontTargetId != null) put("NightFrontTargetId", nightFrontTargetId)
    // The extras come after NightFrontTargetId, so an extras entry with that key replaces the
    // target id written just above.
    extras.forEach { (key, value) -> put(key, value) }
    put("Conditions", conditions)
    put("IsExpanded", true)
    put("Items", items)
    put("Triggers", triggersCollection(ids))
    put("Parent", reference(parent))
    put("ErrorBehavior", 0)
    put("Attempts", 1)
}

/** The Orbitals plugin's object container for a solar-system target. */
fun orbitalObjectContainer(
    ids: IdSequence,
    id: String,
    name: String,
    objectType: Int,
    selectedOrbitalName: String,
    raDegrees: Double,
    decDegrees: Double,
    positionAngle: Double,
    offset: OrbitalsOffset?,
    conditions: JsonObject,
    items: JsonObject,
    triggers: List<JsonElement>,
    parent: String,
    nightFrontTargetId: String?,
    extras: Map<String, JsonElement>
): JsonObject = buildJsonObject {
    put("\$id", id)
    put(
        "\$type",
        "NINA.Joko.Plugin.Orbitals.SequenceItems.OrbitalObjectContainer, " +
            "NINA.Joko.Plugin.Orbitals"
    )
    put("ObjectType", objectType)
    put("SelectedOrbitalName", selectedOrbitalName)
    // the offset is written only when its separation is positive
    if (offset != null && offset.separationArcsec > 0.0) {
        // For example, a separation of 30.0 writes both keys. A separation of 0.0 or below, or a
        // null offset, writes neither, so the position angle is dropped with it.
        put("OffsetSeparationArcsec", offset.separationArcsec)
        put("OffsetPositionAngleDeg", offset.positionAngleDeg)
    }
    putJsonObject("Target") {
        put("\$id", ids.nextId())
        put("\$type", "NINA.Astrometry.InputTarget, NINA.Astrometry")
        put("Expanded", true)
        put("TargetName", name)
        put("PositionAngle", positionAngle)
        put("InputCoordinates", inputCoordinates(ids, raDegrees, decDegrees))
    }
    putJsonObject("Strategy") {
        put("\$type", "NINA.Sequencer.Container.ExecutionStrategy.SequentialStrategy, NINA.Sequencer")
    }
    put("Name", name)
    if (nightFrontTargetId != null) put("NightFrontTargetId", nightFrontTargetId)
    extras.forEach { (key, value) -> put(key, value) }
    put("Conditions", conditions)
    put("IsExpanded", true)
    put("Items", items)
    // Unlike the other containers, this one wraps caller-supplied triggers. Its collection id is
    // drawn after the Target and coordinate ids.
    put("Triggers", buildJsonObject {
        put("\$id", ids.nextId())
        put(
            "\$type",
            "System.Collections.ObjectModel.ObservableCollection`1" +
                "[[NINA.Sequencer.Trigger.ISequenceTrigger, NINA.Sequencer]], System.ObjectModel"
        )
        put("\$values", JsonArray(triggers))
    })
    put("Parent", reference(parent))
    put("ErrorBehavior", 0)
    put("Attempts", 1)
}

/** The Orbitals plugin's shift-rate instruction. */
fun setTelescopeShiftRate(
    ids: IdSequence,
    parent: String
): JsonObject = buildJsonObject {
    put("\$id", ids.nextId())
    put(
        "\$type",
        "NINA.Joko.Plugin.Orbitals.SequenceItems.SetTelescopeShiftRate, " +
            "NINA.Joko.Plugin.Orbitals"
    )
    put("Parent", reference(parent))
    put("ErrorBehavior", 0)
    put("Attempts", 1)
}

/** The Orbitals plugin's shift-rate trigger, with an empty trigger runner container. */
fun setTelescopeShiftRateTrigger(
    ids: IdSequence,
    parent: String
): JsonObject = buildJsonObject {
    put("\$id", ids.nextId())
    put(
        "\$type",
        "NINA.Joko.Plugin.Orbitals.SequenceItems.SetTelescopeShiftRateTrigger, " +
            "NINA.Joko.Plugin.Orbitals"
    )
    put("Parent", reference(parent))
    // The trigger carries a nested, empty sequential container with Name and Parent set to null.
    // Five ids are drawn per call: the trigger, the runner, then its conditions, items and
    // triggers collections.
    put("TriggerRunner", buildJsonObject {
        put("\$id", ids.nextId())
        put("\$type", "NINA.Sequencer.Container.SequentialContainer, NINA.Sequencer")
        putJsonObject("Strategy") {
            put(
                "\$type",
                "NINA.Sequencer.Container.ExecutionStrategy.SequentialStrategy, NINA.Sequencer"
            )
        }
        put("Name", JsonNull)
        put("Conditions", conditionsCollection(ids))
        put("IsExpanded", true)
        put("Items", sequenceItemsCollection(ids, emptyList()))
        put("Triggers", triggersCollection(ids))
        put("Parent", JsonNull)
        put("ErrorBehavior", 0)
        put("Attempts", 1)
    })
}

/** NINA's mount-tracking instruction. */
fun setTracking(ids: IdSequence, parent: String): JsonObject = buildJsonObject {
    put("\$id", ids.nextId())
    put("\$type", "NINA.Sequencer.SequenceItem.Telescope.SetTracking, NINA.Sequencer")
    // TrackingMode is fixed at 0 and cannot be set by the caller.
    put("TrackingMode", 0)
    put("Parent", reference(parent))
    put("ErrorBehavior", 0)
    put("Attempts", 1)
}
