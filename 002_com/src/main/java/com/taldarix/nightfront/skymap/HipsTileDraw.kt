package com.taldarix.nightfront.skymap

/** One tile of a layer: the HEALPix cell ([order], [ipix]) drawn from [texture] through [map]. */
data class HipsTileDraw(val order: Int, val ipix: Long, val texture: ImageStar, val map: TexMap)
