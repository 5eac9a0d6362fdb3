package com.taldarix.nightfront.skymap

/** Folds the gallery facts of one entry into the detail pane's permissions. */
internal object GalleryStatusFactory {

    /** Maps the link check's verdict to an index status; no verdict yet is `Checking`. */
    fun linkStateFor(entry: GalleryEntry, status: LinkStatus?): IndexStatus {
        // Without an original the entry is NotLinked whatever the link check reported.
        val link = entry.original ?: return IndexStatus.NotLinked
        if (status == null) return IndexStatus.Checking
        return when (status) {
            LinkStatus.Ok -> IndexStatus.Present(link.path)
            LinkStatus.NotLinked -> IndexStatus.NotLinked
            is LinkStatus.Missing -> IndexStatus.Missing(link.path)
            is LinkStatus.Changed -> IndexStatus.Changed(link.path, status.dimensionsMatch)
        }
    }

    /**
     * What the detail pane may offer for [entry]. [strict] also opens a
     * missing or changed source and re-indexes a missing one.
     */
    @Suppress("CyclomaticComplexMethod") // one verdict mapping to contract
    fun statusFor(
        entry: GalleryEntry,
        indexStatus: IndexStatus,
        outcome: PlacementOutcome?,
        activities: List<PlacementActivity>,
        strict: Boolean,
    ): DetailPermissions {
        // Picking an index needs only a link, independent of the index status.
        val linked = entry.original != null
        return DetailPermissions(
            sourceOpenable = when (indexStatus) {
                is IndexStatus.Present ->
                    true
                is IndexStatus.Missing,
                is IndexStatus.Changed,
                -> strict
                else -> false
            },
            indexRunnable = when (indexStatus) {
                is IndexStatus.Changed -> indexStatus.dimensionsMatch
                is IndexStatus.Missing -> strict
                else -> false
            },
            indexPickable = linked,
            localSolveAvailable = activities.none {
                // Any running ASTAP or PixInsight activity blocks local solving. An empty list
                // leaves both solves available.
                it.kind == SolverBackend.ASTAP || it.kind == SolverBackend.PIXINSIGHT
            },
            onlineSolveAvailable = activities.none {
                it.kind == SolverBackend.ONLINE
            },
            placeOnMapAvailable = outcome is PlacementOutcome.Placed,
        )
    }
}
