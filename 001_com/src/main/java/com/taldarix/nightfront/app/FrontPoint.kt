/*
 * Pairs a utilization value with a quality value as one serializable point.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

@Serializable
data class FrontPoint(val utilization: Double, val quality: Double)
