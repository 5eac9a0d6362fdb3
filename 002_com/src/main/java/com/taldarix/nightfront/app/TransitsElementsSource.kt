package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Where the elements came from (`source`), when they were fetched (`fetchedAtUtc`), and how
 * many planets they cover (`planetCount`).
 */
@Serializable
data class TransitsElementsSource(val source: String, val fetchedAtUtc: String, val planetCount: Int)
