/*
 * Converts a gallery entry to edit-form text and turns an edited form back into a saveable change.
 * toForm renders the entry's fields as strings. resolveScale and buildUpdate compare the trimmed
 * form text against that rendering, so toForm's formatting decides what counts as unchanged.
 * buildUpdate validates the form, resolves object names and returns a transform that overwrites
 * only the fields it flagged as changed. saveEntry hands that transform to the gallery store, then
 * updates or clears the solver's placement hints.
 */
package com.taldarix.nightfront.skymap

/**
 * Maps between a gallery entry and the edit-details form, and turns a filled-in
 * form into a change that can be saved.
 */
internal object EntryFormMapper {

    /**
     * RA text appears only when both RA and Dec are stored, and Dec text only when RA is also
     * present, so a half-stored position shows as two blank fields. A scale that is non-finite or
     * not positive also shows blank.
     */
    fun toForm(entry: GalleryEntry): EditDetailsInput = EditDetailsInput(
        title = entry.title,
        rig = entry.rig.orEmpty(),
        systemId = entry.imagingSystemId,
        objectText = entry.objects.joinToString(", ") { object_: GalleryObject -> object_.name },
        capturedFromText = entry.captured?.from.orEmpty(),
        capturedToText = entry.captured?.to.orEmpty(),
        notes = entry.notes.orEmpty(),
        raText = entry.hintRaDeg?.takeIf { entry.hintDecDeg != null }
            ?.let(FrameMetadataParser::formatRa).orEmpty(),
        decText = entry.hintRaDeg?.let { entry.hintDecDeg }
            ?.let(FrameMetadataParser::formatDec).orEmpty(),
        scaleText = entry.storedScale()?.let(FrameMetadataParser::formatNumber).orEmpty()
    )

    // The stored scale hint, or null when it isn't a finite positive number.
    private fun GalleryEntry.storedScale(): Double? =
        hintScaleArcsecPerPx?.takeIf { it.isFinite() && it > 0.0 }

    /**
     * Splits on commas, trims, drops blanks and keeps the first spelling of names that differ only
     * by case, e.g. "M31, , m31 ,NGC 224" gives [M31, NGC 224].
     */
    fun parseNameList(names: String): List<String> =
        names.split(',').map(String::trim).filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }

    /** Resolves the scale the form shows and saves. */
    fun resolveScale(
        entry: GalleryEntry,
        details: EditDetailsInput,
        systems: List<PostSystem>
    ): ScaleReading {
        val stored = entry.storedScale()
        // The field counts as typed only if it differs from toForm's rendering, so an untouched
        // stored scale is not re-parsed as a new value.
        val typedScale = details.scaleText.trim() != toForm(entry).scaleText
        val opticsTyped = listOf(details.focalLengthText, details.pixelSizeText,
            details.binningText, details.drizzleText).any { it.isNotBlank() }
        // With nothing typed the stored scale is kept as is and edited is false, so saving leaves
        // the scale hint alone.
        if (!typedScale && !opticsTyped) {
            val note = if (stored != null)
                "stored: ${FrameMetadataParser.formatNumber(stored)}″/px"
            else "no scale stored"
            return ScaleReading(stored, note, edited = false, problems = emptyList())
        }
        val problems = mutableListOf<String>()
        // The scale text is blanked when untouched, so optics-only edits are worked out from focal
        // length and the other optics fields rather than the redisplayed stored scale. The system
        // is null when no id matches.
        val row = PostRowInput(
            scaleText = if (typedScale) details.scaleText else "",
            focalLengthText = details.focalLengthText,
            pixelSizeText = details.pixelSizeText,
            binningText = details.binningText,
            drizzleText = details.drizzleText,
            system = systems.firstOrNull { it.id == details.systemId }
        )
        // Parse problems from the optics or scale text are appended to problems.
        val resolved = FrameMetadataParser.resolveScale(row, null, problems)
        val scale = resolved.arcsecPerPx
        // Optics typed but no scale from any source: say so.
        if (problems.isEmpty() && scale == null && opticsTyped) {
            problems.add(
                "The scale can't be worked out from what is typed. Type the " +
                    "image scale (″/px), or a focal length and a pixel size, or pick " +
                    "an imaging system that has optics: binning and drizzle apply to " +
                    "those."
            )
        }
        // A null scale notes that any stored value will be cleared. A typed scale uses the
        // parser's note alone. A derived scale is prefixed with its formatted value.
        val note = when {
            scale == null -> resolved.note +
                if (stored != null) " (the stored ${FrameMetadataParser.formatNumber(stored)}″/px is cleared)"
                else ""
            resolved.source == ScaleSource.TYPED_SCALE ->
                resolved.note + scaleChangeNote(stored, scale)
            else -> "${FrameMetadataParser.formatNumber(scale)}″/px ${resolved.note}" +
                scaleChangeNote(stored, scale)
        }
        // Edited is true whenever the result differs from the stored value, including null versus
        // stored. For example, stored 1.2 with a cleared result of null makes edited true, and the
        // save clears the hint.
        return ScaleReading(scale, note, problems.isEmpty() && scale != stored, problems)
    }

    /**
     * Uses exact Double equality, so any difference in the computed value reads as a change.
     */
    private fun scaleChangeNote(stored: Double?, scale: Double): String = when {
        stored == null -> ""
        stored == scale -> " (unchanged)"
        else -> " (was ${FrameMetadataParser.formatNumber(stored)}″/px)"
    }

    /**
     * Validates the form's dates, coordinates and scale and resolves the edit into a
     * prepared change. A problem yields [PreviewState.Refused] with the messages
     * joined; otherwise [PreviewState.Ready] carries a function that applies the
     * changed fields to an entry.
     */
    fun buildUpdate(
        entry: GalleryEntry,
        details: EditDetailsInput,
        systems: List<PostSystem>,
        resolver: ObjectResolver
    ): PreviewState {
        // Blank date fields become null, meaning no date.
        val newFrom = details.capturedFromText.trim().takeIf { it.isNotEmpty() }
        val newTo = details.capturedToText.trim().takeIf { it.isNotEmpty() }
        val dateErrors = FrameMetadataParser.checkCaptureDates(newFrom, newTo)
        // Checks run in the order dates, coordinates, scale, and only the first failing group's
        // messages are returned.
        if (dateErrors.isNotEmpty()) return PreviewState.Refused(dateErrors.joinToString(" "))

        val original = toForm(entry)
        val coordErrors = mutableListOf<String>()
        val position = FrameMetadataParser.parsePosition(
            details.raText, details.decText, coordErrors
        )
        if (coordErrors.isNotEmpty()) return PreviewState.Refused(coordErrors.joinToString(" "))

        val scale = resolveScale(entry, details, systems)
        if (scale.problems.isNotEmpty()) {
            return PreviewState.Refused(scale.problems.joinToString(" "))
        }

        // Position change is judged against the rendered text, so retyping the same formatted RA
        // and Dec is not a change.
        val positionChanged = details.raText.trim() != original.raText ||
            details.decText.trim() != original.decText
        // A new hint is offered only for unplaced entries. It is null if the position fields were
        // cleared.
        val newHint = if (positionChanged && entry.isUnplaced) position else null

        // Plain list comparison: reordering names, or changing only their case, counts as a
        // change.
        val objectNamesChanged = parseNameList(details.objectText) != parseNameList(original.objectText)
        val pendingObjects: List<GalleryObject>? = if (objectNamesChanged) {
            val resolved = mutableListOf<GalleryObject>()
            for (name in parseNameList(details.objectText)) {
                // An existing object matching case-insensitively is reused without a lookup,
                // renamed to the typed spelling if that differs.
                val reused = entry.objects.firstOrNull { it.name.equals(name, ignoreCase = true) }
                    ?.let { existing -> if (existing.name == name) existing else existing.copy(name = name) }
                // The fallback order is: reuse, then resolver lookup (exceptions and non-finite
                // coordinates are treated as not found), then the typed position. If all fail for
                // any name, the whole edit is refused.
                val found = reused
                    ?: runCatching { resolver.resolve(name) }.getOrNull()
                        ?.takeIf { it.raDeg.isFinite() && it.decDeg.isFinite() }
                    ?: newHint?.let { GalleryObject(name, it.first, it.second) }
                    ?: return PreviewState.Refused(
                        "SIMBAD did not find '$name' (or could not be reached), so " +
                            "nothing was saved. Check the name, type an RA and Dec, or " +
                            "clear the Object field."
                    )
                resolved.add(found)
            }
            resolved
        } else null

        val newTitle = details.title.trim()
        val newRig = details.rig.trim().takeIf { it.isNotEmpty() }
        val newNotes = details.notes.trim().takeIf { it.isNotEmpty() }
        // Dates count as changed when they differ from what the form showed, blanks read as null.
        val datesChanged = newFrom != original.capturedFromText.ifEmpty { null } ||
            newTo != original.capturedToText.ifEmpty { null }
        // A blank title never clears the title; the old one is kept.
        val titleChanged = newTitle.isNotEmpty() && newTitle != entry.title
        val rigChanged = newRig != entry.rig
        val systemChanged = details.systemId != entry.imagingSystemId
        val notesChanged = newNotes != entry.notes
        val newScale = scale.arcsecPerPx
        // Each field is copied only when flagged as changed, so fields the form did not touch keep
        // the values of the entry passed in.
        val transform: (GalleryEntry) -> GalleryEntry = { current ->
            var updated = current
            if (titleChanged) updated = updated.copy(title = newTitle)
            if (rigChanged) updated = updated.copy(rig = newRig)
            if (systemChanged) updated = updated.copy(imagingSystemId = details.systemId)
            if (notesChanged) updated = updated.copy(notes = newNotes)
            if (pendingObjects != null) updated = updated.copy(objects = pendingObjects)
            if (positionChanged && updated.isUnplaced) {
                // Checks isUnplaced on the entry being transformed, not the one the form was built
                // from.
                updated = updated.copy(hintRaDeg = position?.first, hintDecDeg = position?.second)
            }
            if (scale.edited) updated = updated.copy(hintScaleArcsecPerPx = newScale)
            if (datesChanged) {
                // Dates are rebuilt on the transformed entry's captured record, keeping its
                // extras.
                updated = updated.copy(captured = withCaptureDates(updated.captured, newFrom, newTo))
            }
            updated
        }

        // scaleHint is null unless the scale was edited, so an unchanged scale is not reported as
        // a hint.
        return PreviewState.Ready(
            transform = transform,
            positionEdited = positionChanged && entry.isUnplaced,
            positionHint = newHint,
            scaleEdited = scale.edited,
            scaleHint = scale.arcsecPerPx.takeIf { scale.edited }
        )
    }

    /**
     * Saves a prepared edit. When the position or scale was edited, an entry that is
     * still unplaced gets placement hints from the saved entry; a placed one has its
     * hints cleared.
     */
    fun saveEntry(
        gallery: GalleryStore, solver: PlateSolver, id: String, ready: PreviewState.Ready
    ): Outcome<GalleryEntry> {
        // Hints are touched only after a successful update that edited position or scale. A failed
        // outcome is returned unchanged.
        val result = gallery.updateEntry(id, ready.transform)
        if (result is Outcome.OutcomeSuccess && (ready.positionEdited || ready.scaleEdited)) {
            val updated = result.value
            if (updated.isUnplaced) {
                // Hints are built from the saved entry, so they reflect the transform's result.
                solver.setSolution(id, PlacementHints.fromEntry(updated))
            } else {
                solver.clearHints(id)
            }
        }
        return result
    }

    /**
     * Puts the given from/to dates on [base], or on an empty record when there is
     * none, keeping its other contents. Null when the result holds nothing.
     */
    private fun withCaptureDates(
        base: CaptureDates?,
        newFrom: String?,
        newTo: String?
    ): CaptureDates? {
        // Missing capture data starts from an empty record. Both dates are replaced, even with
        // null.
        val edited = (base ?: CaptureDates()).copy(from = newFrom, to = newTo)
        // Returns null when both dates are null and there are no extras, so the entry drops an
        // empty capture record.
        return edited.takeIf { newFrom != null || newTo != null || it.extras.isNotEmpty() }
    }
}
