/*
 * Holds one target with an hour count and its TimeWindow list.
 */
package com.taldarix.nightfront.planning

import com.taldarix.nightfront.model.Target

class NightAssignment(val target: Target, val hours: Double, val windows: List<TimeWindow>)
