package com.taldarix.nightfront.export

import com.taldarix.nightfront.model.CycleUnit
import com.taldarix.nightfront.model.ExposureCycle
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.LockRun
import com.taldarix.nightfront.model.Target
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * Counts the images [run] takes on each of [plans]. Null when an imaging step's plan is not among
 * [plans] or when nothing is counted.
 */
fun buildSchedule(
    cycle: ExposureCycle,
    plans: List<FilterPlan>,
    run: LockRun,
    phaseOf: (Long) -> Long
): FilterSchedule? {
    val planned = IntArray(plans.size)
    for (step in run.slots) {
        if (step.isImaging) {
            // Matches by identity, so an equal but distinct plan object is not found; an imaging
            // step with a null exposure throws.
            val index = plans.indexOfFirst { it === step.block!!.filterPlan }
            // One unmatched imaging step drops the whole schedule rather than giving partial
            // counts.
            if (index < 0) return null
            planned[index] += step.numSubframes
        }
    }
    // Also null when the run has no imaging steps.
    if (planned.sum() == 0) return null
    return FilterSchedule(cycle, plans, phaseOf(run.firstImagingEpochSec), planned)
}

/** The schedule's export JSON for [target]. */
fun buildExport(schedule: FilterSchedule, target: Target): JsonObject {
    val units = schedule.context.units
    val map = buildMap<String, JsonElement> {
        // A null target id leaves the key out rather than writing null.
        target.targetId?.let { put("TargetId", JsonPrimitive(it)) }
        put("TargetName", JsonPrimitive(target.displayName))
        put("Digest", JsonPrimitive(digest(units)))
        put("StartPhase", JsonPrimitive(schedule.startPhase))
        val pairs = schedule.sequence.map { JsonPrimitive(it) }
        put("Pairs", JsonArray(pairs))
        val unitList = units.mapIndexed { i, unit ->
            val m = buildMap<String, JsonElement> {
                put("Filter", JsonPrimitive(unit.filter.wire))
                put("ExposureSeconds", JsonPrimitive(unit.subSeconds))
                put("Gain", JsonPrimitive(unit.gain))
                put("Offset", JsonPrimitive(unit.offset))
                unit.readoutMode?.let { put("ReadoutMode", JsonPrimitive(it)) }
                put("CountPerCycle", JsonPrimitive(unit.count))
                // Indexes planned by unit position, so plans must line up with units one to one;
                // fewer plans than units throws.
                put("Planned", JsonPrimitive(schedule.planned[i]))
            }
            JsonObject(m)
        }
        put("Units", JsonArray(unitList))
    }
    return JsonObject(map)
}

/**
 * Identifies a cycle's unit settings: any change to filters, exposures, gains, offsets, readout
 * modes or counts changes the digest. The first 16 hex digits of a SHA-256 over one `|`-joined key
 * per unit.
 */
fun digest(units: List<CycleUnit>): String {
    // Unit order is part of the hashed text, so reordering units changes the digest.
    val text = units.joinToString("\n") { unitKey(it) }
    val hash = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(StandardCharsets.UTF_8))
    // SHA-256 gives 32 bytes, 64 hex digits; keeping 16 keeps the first 8 bytes.
    return hash.joinToString("") { hexByte(it) }.take(16)
}

/** The cycle's filter sequence as unit labels, comma-separated. */
fun describeSequence(cycle: ExposureCycle): String {
    val labels = labelFilters(cycle.units)
    // Each sequence entry is used as an index into the units.
    return cycle.filterSequence.joinToString(", ") { labels[it] }
}

/**
 * Labels each unit by its filter; a filter that appears in more than one unit is also labelled
 * with its sub length.
 */
fun labelFilters(units: List<CycleUnit>): List<String> = units.map { unit ->
    val cyclePhasesTuning = units.count { it.filter == unit.filter } > 1
    // A filter used by only one unit keeps its bare name.
    if (cyclePhasesTuning) "${unit.filter.name} ${unit.subSeconds} s" else unit.filter.name
}

private fun unitKey(unit: CycleUnit): String = "${unit.filter}|${unit.subSeconds}|${unit.gain}|${unit.offset}" +
    "|${unit.readoutMode ?: ""}|${unit.count}"

/**
 * A negative byte formats as two digits, e.g. -1 gives "ff", so every byte is two characters.
 */
private fun hexByte(byte: Byte): String = "%02x".format(byte)
