package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.TanWcs

/**
 * A photo placed by its solved [wcs], with the opacity [alpha] (0..1) it draws at.
 */
internal class NinaOverlay(val entry: GalleryEntry, val wcs: TanWcs, val alpha: Float)
