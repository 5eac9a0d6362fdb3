package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.ScreenPoint

/** Four screen points held together. */
class ThemeQuad(
    val first: ScreenPoint,
    val second: ScreenPoint,
    val third: ScreenPoint,
    val fourth: ScreenPoint,
)
