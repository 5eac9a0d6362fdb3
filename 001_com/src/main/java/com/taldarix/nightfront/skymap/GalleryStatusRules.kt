package com.taldarix.nightfront.skymap

/**
 * Pure rules for a gallery card's link status and action flags.
 */
object GalleryStatusRules {
    /**
     * The link status for [entry] under the pending [choice]; an entry without an original link
     * has none, whatever the choice.
     */
    fun linkActionFor(entry: GalleryEntry, choice: Bitmap2?): LinkStatus {
        // Without an original link the result is `NoLink`, whatever the choice.
        val link = entry.original ?: return LinkStatus.NoLink
        return when (choice) {
            // With no pending choice, the entry falls back to the default link.
            null -> LinkStatus.DefaultLink
            Bitmap2.Unchanged -> LinkStatus.DirectLink(link.url)
            // This choice hides the link even though the entry has one.
            Bitmap2.NoOriginal -> LinkStatus.NoLink
            is Bitmap2.Unreadable -> LinkStatus.ExternalLink(link.url)
            is Bitmap2.Dimensions -> LinkStatus.SavedLink(link.url, choice.dimensions)
        }
    }

    /** The per-card button flags—a pure function of entry/action/queue/connection. */
    fun flagsFor(
        entry: GalleryEntry,
        link: LinkStatus,
        connection: Connection?,
        queue: List<QueueEntry>,
    ): CardActions = CardActions(
        isDirect = link is LinkStatus.DirectLink,
        isSavedStale = link is LinkStatus.SavedLink && link.isStale(),
        hasOriginal = entry.original != null,
        // Each solver is offered only while nothing of its kind is queued.
        canAstap = queue.none { it.kind == SolveKind.ASTAP },
        canOnline = queue.none { it.kind == SolveKind.ONLINE },
        isConnected = connection is Connection.Connected,
    )
}
