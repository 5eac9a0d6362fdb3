package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.GridPoint
import com.taldarix.nightfront.ui.BookingForm as TargetEditorState

/**
 * The gallery items computed for one [source] state, together with the
 * [selected] point, if any.
 */
class ImageBundle(val source: TargetEditorState, val items: List<PlacedImage>, val selected: GridPoint?)
