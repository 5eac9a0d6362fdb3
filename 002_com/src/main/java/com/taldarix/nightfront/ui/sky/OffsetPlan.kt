package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.TailOffsetConfig

/** The comet tail offset a confirmed move writes afterwards; a null [config] clears it. */
data class OffsetPlan(val config: TailOffsetConfig?)
