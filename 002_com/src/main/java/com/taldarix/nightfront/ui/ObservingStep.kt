package com.taldarix.nightfront.ui

/** The five flow steps, in order. */
enum class ObservingStep { MAKE_FITS, CALIBRATE, FIND_COMPARISONS, PHOTOMETRY, LIGHT_CURVE }
