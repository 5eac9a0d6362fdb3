package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.forecast.ForecastSlot

/// A slot's time extent: it starts at [startSec] and reaches [endSec].
private class SlotSpan(val slot: ForecastSlot, val startSec: Long, val endSec: Long)
