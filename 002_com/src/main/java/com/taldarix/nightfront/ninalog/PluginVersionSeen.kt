/*
 * Records a plugin version's first and last load times; loadLogged defaults true.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

data class PluginVersionSeen(
    val version: String,
    val firstLoaded: LocalDateTime,
    val lastLoaded: LocalDateTime,
    val loadLogged: Boolean = true,
)
