package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.TanWcs

/** One gallery item: the entry plus its WCS and draw alpha. */
class PlacedImage(val entry: GalleryEntry, val wcs: TanWcs, val alpha: Float)
