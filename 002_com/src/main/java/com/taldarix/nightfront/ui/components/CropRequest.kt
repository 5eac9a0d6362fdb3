package com.taldarix.nightfront.ui.components

/** A crop request: target crop size and pool factor. */
data class CropRequest(val width: Int, val height: Int, val poolFactor: Int)
