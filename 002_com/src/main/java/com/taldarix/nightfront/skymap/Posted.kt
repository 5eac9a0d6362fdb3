package com.taldarix.nightfront.skymap

/** What posting produced: the outcome of the write and the objects that could not be resolved. */
data class Posted(val write: Outcome<GalleryEntry>, val unresolvedObjects: List<String>)
