package com.taldarix.nightfront.ui

/** Kind of batch job: calibration or stacking. */
enum class JobKind { CALIBRATION, STACK }
