/*
 * No-argument callback that calls the action with the trip bound at construction.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.TripDetails

internal class TripClickAction(
    private val action: (TripDetails) -> Unit,
    private val item: TripDetails,
) : () -> Unit {
    override fun invoke() {
        action(item)
    }
}
