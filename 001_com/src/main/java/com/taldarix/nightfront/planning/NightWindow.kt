package com.taldarix.nightfront.planning

import java.time.LocalDate

/**
 * One usable night: its date and its dark range ([darkRange]), which may be absent.
 */
class NightWindow(
    val date: LocalDate,
    val darkRange: LongRange?,
)
