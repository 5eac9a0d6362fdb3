package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.ImageTier

/** A texture, if there is one, together with the image tier it belongs to. */
internal class BitmapBinding(val texture: BitmapTexture?, val source: ImageTier)
