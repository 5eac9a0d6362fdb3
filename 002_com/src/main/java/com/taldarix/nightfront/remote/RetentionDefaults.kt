/*
 * Supplies a fixed retention label as display text rather than a numeric duration.
 */
package com.taldarix.nightfront.remote

object RetentionDefaults {
    fun retentionLabel(): String = "7 days"
}
