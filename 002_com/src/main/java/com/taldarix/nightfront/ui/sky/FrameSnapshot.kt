package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.FramingMoment
import com.taldarix.nightfront.astro.NightSpan

/** Result of one framing-moment search: the moment found and its night span. */
internal class FrameSnapshot(val observation: FramingMoment?, val timeRange: NightSpan?)
