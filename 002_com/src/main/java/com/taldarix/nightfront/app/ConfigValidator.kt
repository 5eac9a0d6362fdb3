package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.Location
import java.time.Instant

object ConfigValidator {
    /**
     * Refuse a start or end that is not an ISO-8601 instant, and an end at or before
     * the start. A missing start or end is accepted.
     */
    fun validateDateWindow(startUtc: String?, endUtc: String?): String? {
        // epochSecond is never null, so null here means either no start or a parse failure. The
        // elvis branch tells the two apart.
        val start = startUtc?.let { runCatching { Instant.parse(it).epochSecond }.getOrNull() }
            ?: (if (startUtc == null) null else return "The date window's start is not an ISO-8601 UTC instant such as 2026-10-21T00:00:00Z.")
        val end = endUtc?.let { runCatching { Instant.parse(it).epochSecond }.getOrNull() }
            ?: (if (endUtc == null) null else return "The date window's end is not an ISO-8601 UTC instant such as 2026-10-21T00:00:00Z.")
        // Equal instants are refused too. Comparison is at whole-second resolution, so ends under
        // a second after the start count as equal.
        if (start != null && end != null && end <= start) return "The date window ends before it starts."
        return null
    }

    /**
     * Refuse a duplicate object and an unscreenable one. The duplicate check is
     * two-keyed (name, then designation) and runs first so a duplicate is named as
     * such before its orbit is screened.
     */
    fun validateNewTarget(
        config: MotionConfig,
        name: String,
        sessionTargets: List<NamePair>,
        startUtc: String?,
        endUtc: String?,
    ): String? {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return "A comet or asteroid needs a name."
        // A blank designation counts as missing.
        val designation = config.designation?.trim().takeUnless { it.isNullOrEmpty() }
            ?: return "The elements name no designation, so a Refresh could not find them again."

        // Matching trims and ignores case. An entry with a null name never matches, because the
        // trimmed name is non-empty.
        sessionTargets.firstOrNull { it.name?.trim().equals(trimmed, ignoreCase = true) }
            ?.let { return "A target named \"$trimmed\" is already in this config." }
        sessionTargets.firstOrNull { it.designation?.trim().equals(designation, ignoreCase = true) }
            ?.let { return "$designation is already in this config as \"${it.name ?: designation}\"." }

        // The location is a placeholder: only the orbit is screened here.
        Planner.buildOrbit(config, Location(0.0, 0.0)).second?.let {
            // A non-null second value from buildOrbit refuses the target.
            return "$designation cannot be planned: $it."
        }
        // Checked last, so name, duplicate and orbit messages take precedence.
        return validateDateWindow(startUtc, endUtc)
    }

    /**
     * Merge freshly fetched orbital elements into an existing target config: the
     * updated elements override, and magnitude parameters the update lacks are kept
     * from the existing config. Refused when the designations differ or the new
     * elements cannot be used.
     */
    fun mergeElements(cfg: MotionConfig, updated: MotionConfig): MergeResult {
        val updatedDesignation = updated.designation?.trim()
        // Trimmed and case-insensitive. Two null designations count as equal and pass.
        if (!updatedDesignation.equals(cfg.designation?.trim(), ignoreCase = true)) {
            return MergeResult.Refused(
                "The elements are for ${updated.designation}, not ${cfg.designation}.",
            )
        }
        // Screened before copying, so on refusal nothing is merged.
        Planner.buildOrbit(updated, Location(0.0, 0.0)).second?.let {
            return MergeResult.Refused("The new elements cannot be used: $it.")
        }
        // Elements, source and fetchedAtUtc always come from the update.
        return MergeResult.Merged(
            cfg.copy(
                kind = updated.kind ?: cfg.kind,
                elements = updated.elements,
                source = updated.source,
                fetchedAtUtc = updated.fetchedAtUtc,
                // Fields not set here keep cfg's values.
                m1 = updated.m1 ?: cfg.m1,
                k1 = updated.k1 ?: cfg.k1,
                h = updated.h ?: cfg.h,
                g = updated.g ?: cfg.g,
            ),
        )
    }

    /**
     * Sealed, so a when over the two results is exhaustive.
     */
    sealed interface MergeResult {
        data class Merged(val motion: MotionConfig) : MergeResult
        data class Refused(val message: String) : MergeResult
    }

    class NamePair(val name: String?, val designation: String?)
}
