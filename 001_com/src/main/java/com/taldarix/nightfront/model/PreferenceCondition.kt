/*
 * Serializable set of four condition kinds: seeing, transparency, outside astronomical dark,
 * always.
 */
package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

@Serializable
enum class PreferenceCondition { SEEING, TRANSPARENCY, OUTSIDE_ASTRONOMICAL_DARK, ALWAYS }
