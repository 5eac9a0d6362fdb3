package com.taldarix.nightfront.ui

/** A column the transit table can be sorted by. */
enum class SortColumn {
    /**
     * Declaration order fixes each entry's ordinal.
     */
    Planet, Observable, Ingress, Mid, Egress, Window, MaxAlt, Depth, HostV, Priority, Status,
}
