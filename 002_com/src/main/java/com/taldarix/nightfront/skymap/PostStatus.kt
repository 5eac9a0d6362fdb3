package com.taldarix.nightfront.skymap

/** The gallery's sort order (see [GalleryGrouping.sortEntries]). */
enum class PostStatus {
    POSTED,
    CAPTURED,
    RA,
    NAME,
}
