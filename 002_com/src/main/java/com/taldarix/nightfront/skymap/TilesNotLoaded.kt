package com.taldarix.nightfront.skymap

/**
 * Why one or more tiles didn't load.
 *
 * [offline] is the count of tiles that failed while offline; [refused] is the count of tiles the
 * server refused. [fromFolder] states whether the survey tiles are being read from a local folder.
 */
data class TilesNotLoaded(val offline: Int, val refused: Int, val fromFolder: Boolean)
