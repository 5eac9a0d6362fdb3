package com.taldarix.nightfront.ui

/** How many reservations an overwrite would add, edit and delete. */
data class ReservationOverwriteImpact(
    val added: Int,
    val edited: Int,
    val deleted: Int,
) {
    /**
     * This is the sum of all changes; zero means the overwrite changes nothing.
     */
    val total: Int get() = added + edited + deleted
}
