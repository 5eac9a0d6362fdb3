/*
 * Lists the three roles a session target can hold in the role table.
 */
package com.taldarix.nightfront.planning

enum class TargetRole {
    COVERING,
    CANDIDATE,
    DISABLED_ACTIVE,
}
