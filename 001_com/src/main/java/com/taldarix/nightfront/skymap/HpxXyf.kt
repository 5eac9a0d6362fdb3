package com.taldarix.nightfront.skymap

/** A HEALPix xyf position: face [face] and column/row [ix], [iy]. */
data class HpxXyf(val ix: Int, val iy: Int, val face: Int)
