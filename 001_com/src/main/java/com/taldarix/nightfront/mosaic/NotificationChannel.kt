/*
 * Lists the two delivery channels, each with a readable display label.
 */
package com.taldarix.nightfront.mosaic

enum class NotificationChannel(val label: String) {
    TELEGRAM("Telegram"),
    PUSHOVER("Pushover"),
}
