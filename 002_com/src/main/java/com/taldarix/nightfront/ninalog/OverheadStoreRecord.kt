package com.taldarix.nightfront.ninalog

import kotlinx.serialization.Serializable

/**
 * Records in the overhead store.
 */
@Serializable
sealed interface OverheadStoreRecord
