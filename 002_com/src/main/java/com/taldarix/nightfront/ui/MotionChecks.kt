package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.MotionConfig
import com.taldarix.nightfront.app.Planner

/** True when the planner finds a brightness law for [config]. */
fun isMotionEnabled(config: MotionConfig): Boolean = Planner.hasBrightnessLaw(config)
