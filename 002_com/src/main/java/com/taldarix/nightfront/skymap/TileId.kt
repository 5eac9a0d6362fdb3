package com.taldarix.nightfront.skymap

/** A tile's address by level, column and row. */
data class TileId(val level: Int, val column: Int, val row: Int)
