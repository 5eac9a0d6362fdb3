package com.taldarix.nightfront.skymap

/** A tile's address by level, column and row. */
internal data class TileId(val level: Int, val column: Int, val row: Int)
