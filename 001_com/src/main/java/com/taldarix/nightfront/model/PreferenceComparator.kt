/*
 * Serializable pair of comparison directions, AT_LEAST and AT_MOST, with no logic attached.
 */
package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

@Serializable
enum class PreferenceComparator { AT_LEAST, AT_MOST }
