package com.taldarix.nightfront.events

/** One step offered as a notification choice. */
data class NotificationStep(val id: String, val label: String)
