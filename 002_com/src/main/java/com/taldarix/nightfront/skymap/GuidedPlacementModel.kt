package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.model.SkyPosition

// The value model behind guided placement. Immutable: every operation returns a NEW model.
//
// Pins are star picks on the picture, solved by a fit that OWNS the pose while it is current.
// A solved snap replaces the pose and keeps the model it replaced, so it can be reverted.

data class GuidedPlacementModel(
    val entryId: String,
    val widthPx: Int,
    val heightPx: Int,
    val pose: PlacementPose,
    val scaleLocked: Boolean,
    val startKind: String,
    val startScale: GuidedStartScale? = null,
    val tool: PointerMode = PointerMode.MOVE,
    val pins: List<StarPin> = emptyList(),
    val pendingImagePoint: Pair<Double, Double>? = null,
    val fit: FitResult.Fitted? = null,
    val movedSinceFit: Boolean = false,
    val touched: Boolean = false,
    val snap: SnapFit? = null,
    val movedSinceSnap: Boolean = false,
    val beforeSnap: GuidedPlacementModel? = null
) {
    /** The [TanWcs] of the current pose at this model's pixel size, or null when none can be built. */
    val wcs: TanWcs? get() = pose.toTanWcs(widthPx, heightPx)

    /**
     * A hand nudge: the pose changes, the model is touched, and a live fit or snap is marked as
     * moved.
     */
    fun withPose(newPose: PlacementPose): GuidedPlacementModel =
        if (newPose == pose) this
        else copy(pose = newPose, movedSinceFit = fit != null, touched = true,
            movedSinceSnap = snap != null)

    /**
     * A solved snap landing, applied only when it was solved from the current pose and for this
     * pixel size: the pose becomes the snap's own pose, pins and fit are discarded, and this model
     * is kept as [beforeSnap].
     */
    fun applyResolution(snapped: SnapOutcome.Snapped, from: PlacementPose): GuidedPlacementModel {
        // A snap solved from an older pose or for another pixel size is stale. Returning this
        // unchanged keeps a late result from undoing a nudge made since.
        if (pose != from || snapped.wcs.width != widthPx || snapped.wcs.height != heightPx) return this
        val snapFit = SnapFit(snapped.method, snapped.score, snapped.turnDeg,
            snapped.matchedStars, snapped.detectedStars)
        // The whole replaced model becomes the revert point, pins and fit included. A second snap
        // nests the earlier revert point inside it.
        return copy(pose = snapped.pose, pins = emptyList(), pendingImagePoint = null, fit = null,
            movedSinceFit = false, touched = true, snap = snapFit, movedSinceSnap = false,
            beforeSnap = this)
    }

    /** The model before the last snap, or this one when no snap was applied. */
    val original: GuidedPlacementModel get() = beforeSnap ?: this

    /** Remember a pending image pick to confirm on the keypad. */
    fun withPendingImagePoint(x: Double, y: Double): GuidedPlacementModel =
        copy(pendingImagePoint = x to y)

    /** Append the pending pick as a pin and refit; a Refused surfaces its reason and adds nothing. */
    fun addPin(catalogEntry: SkyPosition): Pair<GuidedPlacementModel, String?> {
        // Without a pending pick nothing is added and no reason is reported.
        val pending = pendingImagePoint ?: return this to null
        return refit(pins + StarPin(pending.first, pending.second, catalogEntry.raDeg, catalogEntry.decDeg))
    }

    /**
     * Remove one pin (select-then-delete) and refit; a negative index only clears the pending pick,
     * any other out-of-range index is a no-op.
     */
    fun removePin(index: Int): GuidedPlacementModel {
        // A negative index means nothing is selected, so only the pending pick is dropped.
        if (index < 0) return copy(pendingImagePoint = null)
        if (index !in pins.indices) return this
        return refit(pins.filterIndexed { i, _ -> i != index }).first
    }

    /** Clear every pin and discard a live fit. */
    fun clearPins(): GuidedPlacementModel =
        copy(pins = emptyList(), pendingImagePoint = null, fit = null, movedSinceFit = false)

    private fun refit(newPins: List<StarPin>): Pair<GuidedPlacementModel, String?> {
        if (newPins.isEmpty()) {
            // Removing the last pin drops the fit but leaves the pose where the fit put it.
            return copy(pins = newPins, pendingImagePoint = null, fit = null, movedSinceFit = false) to null
        }
        return when (val result = PinPlacement.solvePlacement(newPins, widthPx, heightPx, pose)) {
            is FitResult.Fitted ->
                // The fit owns the pose; any snap and its revert point are dropped.
                copy(pose = result.pose, pins = newPins, pendingImagePoint = null, fit = result,
                    movedSinceFit = false, touched = true, snap = null, movedSinceSnap = false,
                    beforeSnap = null) to null
            is FitResult.Refused ->
                copy(pendingImagePoint = null) to result.reason
            // A null result leaves the model unchanged, pending pick included, while Refused
            // clears the pick.
            null -> this to null
        }
    }

    /** Build the saved [Placement]. Pins without a current fit are still hand-placed. */
    fun toPlacement(placedAtUtc: String): Placement? {
        // Without a buildable WCS there is nothing to save.
        val wcs = wcs ?: return null
        // A fit is saved only while the pose is still the fitted one and pins remain. After a
        // nudge the save falls back to a snap or to hand placement.
        val savedFit = fit?.takeIf { !movedSinceFit && pins.isNotEmpty() }
        // A snap whose score is not finite is not saved as a snap.
        val savedSnap = snap?.takeIf {
            !movedSinceSnap && it.score.isFinite()
        }
        // A current fit outranks a snap, and either outranks hand placement.
        return when {
            savedFit != null -> Placement(wcs, "pinned",
                pinCount = savedFit.pinCount, pinResidualArcsec = savedFit.residualArcsec,
                placedAtUtc = placedAtUtc)
            savedSnap != null -> Placement(wcs, "snapped",
                snapMethod = savedSnap.method, snapScore = savedSnap.score,
                placedAtUtc = placedAtUtc)
            else -> Placement(wcs, "hand", placedAtUtc = placedAtUtc)
        }
    }

    companion object {
        /** Assemble a model from a gallery entry and its resolved start pose. */
        fun create(entry: GalleryEntry, start: GuidedStartPose): GuidedPlacementModel =
            GuidedPlacementModel(
                entryId = entry.id,
                widthPx = entry.width,
                heightPx = entry.height,
                pose = start.pose,
                scaleLocked = start.scaleLocked,
                startKind = start.kind,
                startScale = start.scale
            )
    }
}
