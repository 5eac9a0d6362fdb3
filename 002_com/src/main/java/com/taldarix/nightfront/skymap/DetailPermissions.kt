package com.taldarix.nightfront.skymap

/** What a gallery entry's detail view lets the user do, decided by [GalleryStatusFactory.statusFor]. */
data class DetailPermissions(
    val sourceOpenable: Boolean,
    val indexRunnable: Boolean,
    val indexPickable: Boolean,
    val localSolveAvailable: Boolean,
    val onlineSolveAvailable: Boolean,
    val placeOnMapAvailable: Boolean,
)
