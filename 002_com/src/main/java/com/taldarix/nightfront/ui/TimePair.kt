package com.taldarix.nightfront.ui

/** "22:14 UTC" and the same moment in this computer's clock: "17:14 CDT". */
class TimePair(
    val utc: String,
    val local: String,
)
