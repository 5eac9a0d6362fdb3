package com.taldarix.nightfront.planning

import java.time.LocalDate

/** The seconds a recommended target is given on one night. */
class Allocation(val date: LocalDate, val seconds: Double)
