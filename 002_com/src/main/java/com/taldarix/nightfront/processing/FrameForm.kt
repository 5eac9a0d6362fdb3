package com.taldarix.nightfront.processing

/** The calibrated form of a frame, as the calibration ledger and the stale-light check name [Debayering]. */
typealias FrameForm = Debayering
