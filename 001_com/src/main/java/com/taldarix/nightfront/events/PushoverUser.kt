/*
 * Wraps the list of device identifiers for a Pushover user.
 */
package com.taldarix.nightfront.events

data class PushoverUser(val devices: List<String>)
