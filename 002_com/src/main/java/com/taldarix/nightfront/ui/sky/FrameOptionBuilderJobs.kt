package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.ui.FrameSession

// A piece of FrameOptionBuilder that nothing reaches, moved here unchanged.

    /** Collects the facts about one session's frame. */
    fun factsOf(session: FrameSession): FrameTabFacts {
        return FrameTabFacts(
            id = session.sessionId,
            title = titleOf(session),
            sliverScaleFactorAndTileWidthPx =
                session.model.imagingOptics
                    ?.let { CatalogEntry.Bounds.from(it) }
                    ?.takeIf { it.isValid }
                    ?.let { it.scaleFactor to it.tileWidthPx },
            hasFile = session.model.file != null,
            resolved = session.model.resolved,
            changedOnDisk = session.model.changedOnDisk,
            readOnly = session.model.readOnlyFile != null,
        )
    }
