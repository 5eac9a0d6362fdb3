package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.ScreenPoint

/** The tail arrow's four screen points: the head ([start]), the shaft [tip] and the two barb ends. */
class ThemeQuad(
    val start: ScreenPoint,
    val tip: ScreenPoint,
    val left: ScreenPoint,
    val right: ScreenPoint,
)
