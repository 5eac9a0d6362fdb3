package com.taldarix.nightfront.ui

/** What the guiding chart's x axis runs against: the time of night or the target's altitude. */
enum class GuideRmsAxis { TIME, ALTITUDE }
