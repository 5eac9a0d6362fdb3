package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.discovery.ObjectNameMatcher
import com.taldarix.nightfront.discovery.CatalogFilter as ObjectType
import com.taldarix.nightfront.skymap.CatalogFilter
import com.taldarix.nightfront.skymap.CatalogLayerFilter.SizeRules
import com.taldarix.nightfront.skymap.CatalogFitResult
import com.taldarix.nightfront.skymap.LoadOutcome
import com.taldarix.nightfront.skymap.ObjectCategory
import com.taldarix.nightfront.skymap.ObjectDetails
import com.taldarix.nightfront.skymap.SkyLabelSelector
import com.taldarix.nightfront.ui.components.typeLabel

/**
 * The Sky tab's catalog/framing labels and formatters: pure functions kept
 * out of the compose bodies so every user-facing string lives in one place.
 */
internal object CatalogLabels {

    // --- Section title and hint ---

    fun catalogTitle(hasCatalogs: Boolean, downloading: Boolean): String = when {
        // A present catalog wins over an active download, so the title never shows "downloading…"
        // once any catalog exists.
        hasCatalogs -> "Catalogs"
        downloading -> "Catalogs (downloading…)"
        else -> "Catalogs (none downloaded yet)"
    }

    /** Collapsed-chip summary: the bare shown count. */
    fun catalogSummary(summary: CatalogFrameSummary, hasDownloads: Boolean): String {
        // Returns before the summary is read, so the shown count is ignored when nothing has been
        // downloaded.
        if (!hasDownloads) return "Catalogs · none downloaded"
        val shown = "Catalogs · ${summary.shown} shown"
        return shown
    }

    /** One chip line in the hint column; empty when nothing needs saying. */
    fun catalogHint(
        hasCatalogs: Boolean,
        downloadStarted: Boolean,
        ready: Boolean,
        summary: CatalogFrameSummary
    ): List<String> = buildList {
        // With no catalogs the hint list is empty, so the "none downloaded yet" branch below only
        // runs when hasCatalogs is true.
        if (!hasCatalogs) return@buildList
        when {
            !downloadStarted -> add("Catalogs: none downloaded yet (Catalog filters › Download catalogs).")
            // The framing answer has not arrived yet.
            !ready -> add("Catalogs: preparing…")
            else -> {
                // The reason the chosen objects are absent wins over the zoom note. This is the
                // same priority shownSummary uses.
                val absent = summary.chosenAbsent
                if (absent != null) add("Catalogs: ${emptyResultMessage(absent)}.")
                else if (summary.truncated) add("Catalogs: smaller objects appear as you zoom in.")
            }
        }
    }

    // --- Filter summary ---

    fun filterSummary(filter: CatalogFilter): String {
        val parts = buildList {
            if (filter.catalogs.isNotEmpty()) {
                // Output follows the order of catalogPrefixes, not the filter set. Each pair's
                // first is the key tested and its second is the text shown.
                add(ObjectNameMatcher.catalogPrefixes
                    .filter { it.first in filter.catalogs }
                    .joinToString(", ") { it.second })
            }
            if (filter.types.isNotEmpty()) {
                // Types are listed in declaration order of ObjectType, independent of how the set
                // iterates.
                add(ObjectType.entries
                    .filter { it in filter.types }
                    .joinToString(", ") { it.label })
            }
        }
        // An empty filter narrows nothing, so it reads as everything.
        return if (parts.isEmpty()) "all types, all catalogs"
        else parts.joinToString("  ·  ")
    }

    // --- Field parsing ---

    /** Lenient decimal parse: trims, tolerates a decimal comma, rejects
     *  non-finite values. */
    fun parseDecimal(text: String): Double? {
        val value = text.trim().replace(',', '.').toDoubleOrNull()
        return value?.takeIf { it.isFinite() }
    }

    /** A percent field: "25.5" / "25,5" / "25.5%" → 0.255. Valid range
     *  (0, 100]; anything else returns null. */
    fun parsePercent(text: String): Double? {
        // The suffix is stripped before trimming, so "25 %" parses but "25% " keeps its "%" and
        // returns null.
        val percent = parseDecimal(text.removeSuffix("%"))
        // "0" and "100.5" give null; "100" gives 1.0.
        return percent?.takeIf { it > 0.0 && it <= 100.0 }?.div(100.0)
    }

    /** "Size, against mag 18.5" and "… (1.25° × 0.83°)" when the field of
     *  view is known. */
    fun sizeAgainst(magnitudeField: String, fieldDeg: Pair<Double, Double>?): String {
        // A null field gives no suffix; (1.25, 0.833) gives " (1.25° × 0.83°)".
        val fov = fieldDeg?.let { " (${degreeText(it.first)} × ${degreeText(it.second)})" }
            .orEmpty()
        return "Size, against $magnitudeField$fov"
    }

    // --- Size gates ---

    fun hideUnknownSizeLabel(hiddenCount: Int): String =
        "Hide objects of unknown size" +
            if (hiddenCount > 0) " ($hiddenCount shown)" else ""

    // --- Shown summary and empty state ---

    /** The shown count, followed by why the chosen objects are absent or a
     *  note that smaller ones appear as you zoom in. */
    fun shownSummary(summary: CatalogFrameSummary): String {
        val tail = when {
            // A present chosenAbsent hides the zoom note even when the result is also truncated.
            summary.chosenAbsent != null -> " · ${emptyResultMessage(summary.chosenAbsent)}"
            summary.truncated -> " · smaller ones appear as you zoom in"
            else -> ""
        }
        return "${summary.shown} shown$tail"
    }

    /** Empty-sky: say what was asked, so the user can tell genuine-nothing
     *  from over-narrowed at a glance. */
    fun emptyResultMessage(mode: CatalogMode): String = when (mode) {
        CatalogMode.CATALOGS ->
            "None of the chosen catalogs has an object in this part of the sky"
        CatalogMode.TYPES ->
            "None of the chosen types has an object in this part of the sky"
        CatalogMode.CATALOGS_AND_TYPES ->
            "None of the chosen catalogs and types has an object in this part of the sky"
    }

    // --- Framing vocabulary ---

    /** "3×2", "too small for 1 frame", "too large", "size?". */
    fun framingShort(outcome: LoadOutcome): String = when (outcome) {
        LoadOutcome.Fits -> "1 frame"
        is LoadOutcome.Panels -> "${outcome.grid.columns}×${outcome.grid.rows}"
        LoadOutcome.TooSmall -> "too small for 1 frame"
        LoadOutcome.TooLarge -> "too large"
        LoadOutcome.Unknown -> "size?"
    }

    /** The outcome vocabulary spelled as a full clause. */
    fun framingNote(outcome: LoadOutcome, maxPanelsPerFrame: Int): String = when (outcome) {
        LoadOutcome.Fits -> "fits one frame"
        is LoadOutcome.Panels -> "needs ${outcome.grid.columns}×${outcome.grid.rows} panels"
        LoadOutcome.TooSmall -> "too small for one frame"
        LoadOutcome.TooLarge -> "larger than $maxPanelsPerFrame panels"
        LoadOutcome.Unknown -> "size?"
    }

    // --- Inspector lines ---

    /** The other accepted names/ID strings, minus what the header already
     *  shows, de-duplicated: "also Lagoon Nebula · IC 1276". Null when there
     *  is nothing to add. */
    fun alsoNames(catalogObject: CatalogObject): String? {
        val shown = SkyLabelSelector.resolveDisplayName(catalogObject)
        // Blank and null entries are dropped. distinct keeps the first occurrence, so the
        // designation stays ahead of the identifiers. The match against the header name is exact
        // and case-sensitive.
        val names = (listOf(catalogObject.designation) + catalogObject.identifiers)
            .mapNotNull { it?.trim()?.takeIf { name -> name.isNotEmpty() && name != shown } }
            .distinct()
        return if (names.isEmpty()) null else "also ${names.joinToString(" · ")}"
    }

    /** Friendly OTYPE name plus the stated morphology, when there is one. */
    fun sourceName(catalogObject: CatalogObject): String {
        val type = typeLabel(catalogObject.otype)
        val morphology = catalogObject.morphology
        val morphNote = if (morphology.isNullOrBlank()) "" else " · $morphology"
        return "$type$morphNote"
    }

    /** The drawn extent in arcminutes, flagging an unknown size or an unknown
     *  minor axis; ellipses add the catalog position angle. */
    fun sizeText(catalogObject: CatalogObject, category: ObjectCategory): String =
        when (category.kind) {
            ObjectDetails.MARKER -> "unknown (size?)"
            ObjectDetails.CIRCLE -> {
                // Degrees to arcminutes: 0.25° gives "15.0′".
                val extent = arcminText(category.major * 60.0)
                if (category.filledApproximation) {
                    "$extent · minor axis unknown, drawn as a circle (shape?)"
                } else "$extent across"
            }
            ObjectDetails.ELLIPSE -> {
                val major = arcminText(category.major * 60.0)
                val minor = arcminText(category.minor * 60.0)
                val pa = catalogObject.positionAngleDeg
                val orientation = if (pa != null) {
                    " · PA ${"%.0f".format(java.util.Locale.US, pa)}° (catalog)"
                } else " · no PA stated"
                "$major × $minor$orientation"
            }
        }

    /** The compact flag line for the table rows: "sb~", "size?", "shape?" —
     *  null when the row carries none. */
    fun sizeFlags(catalogObject: CatalogObject, category: ObjectCategory): String? {
        val flags = buildList {
            // Flags always appear in this order: size?, shape?, sb~.
            if (category.kind == ObjectDetails.MARKER) add("size?")
            if (category.filledApproximation) add("shape?")
            if (SizeRules.isDerived(catalogObject)) add("sb~")
        }
        // An empty line becomes null so the row shows no flag text.
        return flags.joinToString(" ").takeIf { it.isNotEmpty() }
    }

    /** Stated magnitude plus surface brightness; a derived surface
     *  brightness is tagged. */
    fun magnitudeText(catalogObject: CatalogObject): String {
        val magnitude = catalogObject.magnitude?.let { "%.1f".format(java.util.Locale.US, it) }
        val sb = SizeRules.magnitude(catalogObject)?.let {
            "SB ${"%.1f".format(java.util.Locale.US, it)}" +
                if (SizeRules.isDerived(catalogObject)) " (sb~, derived)" else ""
        }
        // Used only when neither a magnitude nor a surface brightness is available.
        return listOfNotNull(magnitude, sb).joinToString(" · ")
            .ifEmpty { "— (none stated)" }
    }

    // --- Timeline lines ---

    /** Row 1 of a timeline chip: "NGC 891 · 1×2". */
    fun placementLabel(
        catalogObject: CatalogObject,
        fit: CatalogFitResult?,
        category: ObjectCategory
    ): String {
        val name = SkyLabelSelector.resolveDisplayName(catalogObject)
        return when {
            // A fit result outranks the marker check, so a sized fit never shows "size?".
            fit != null -> "$name · ${framingShort(fit.tint)}"
            category.kind == ObjectDetails.MARKER -> "$name · size?"
            else -> name
        }
    }

    /** The timeline's whole-sky answer, always tagged as a heuristic in the
     *  sentence. Null when there is no best grid. */
    fun heuristicLabel(fit: CatalogFitResult, targetName: String): String? {
        val grid = fit.bestGrid ?: return null
        return "${grid.columns} × ${grid.rows} on $targetName (a heuristic)"
    }

    /** One arcminute-scale extent: "120′" from 100 arcminutes up, "6.5′"
     *  below. */
    private fun arcminText(value: Double): String {
        // The switch happens on the raw value, so 99.96 prints as "100.0′" while 120 prints as
        // "120′".
        val number = if (value >= 100.0) "%.0f".format(java.util.Locale.US, value)
        else "%.1f".format(java.util.Locale.US, value)
        return "$number′"
    }

    private fun degreeText(value: Double): String =
        "%.2f°".format(java.util.Locale.US, value)
}
