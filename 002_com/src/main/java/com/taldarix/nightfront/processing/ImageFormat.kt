package com.taldarix.nightfront.processing

/**
 * Image file container formats: FITS and XISF.
 */
enum class ImageFormat { FITS, XISF }
