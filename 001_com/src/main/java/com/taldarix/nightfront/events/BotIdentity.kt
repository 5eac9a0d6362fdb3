/*
 * Holds a bot's numeric id, optional username and display name.
 */
package com.taldarix.nightfront.events

data class BotIdentity(
    val id: Long,
    val username: String?,
    val name: String
)
