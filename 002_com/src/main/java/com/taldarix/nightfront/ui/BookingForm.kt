/*
 * Holds one booking's editable values as Compose snapshot state, so composables that read a field
 * recompose when it is assigned. Constructor arguments seed the state once, contact stays fixed
 * afterwards, and toSnapshot copies a few current values into a TargetSpec.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.CountsPose
import com.taldarix.nightfront.app.MotionConfig
import com.taldarix.nightfront.app.TailOffsetConfig
import com.taldarix.nightfront.app.TargetSpec
import com.taldarix.nightfront.app.randomId
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.TargetCategory

/**
 * Observable Compose state backing the booking form.
 */
class BookingForm(
    booking: DeepSkyObject,
    name: String = booking.simbadMainId ?: booking.name,
    contact: String = randomId(),
) {
    var booking by mutableStateOf(booking)
    /**
     * name is computed once from the constructor's booking, so assigning a new booking later
     * leaves it unchanged.
     */
    var name by mutableStateOf(name)
    /**
     * contact is read-only after construction. Each form built without one gets a fresh
     * randomId(), which becomes targetId in toSnapshot.
     */
    val contact by mutableStateOf(contact)
    var note by mutableStateOf<String?>(null)
    var isBusy by mutableStateOf(false)
    var isEnabled by mutableStateOf(true)
    var status by mutableStateOf(TargetCategory.ACTIVE)
    var durationMinutes by mutableStateOf(60)
    var rate by mutableStateOf(0.0)
    var roomCode by mutableStateOf<String?>(null)
    var checkIn by mutableStateOf<String?>(null)
    var checkOut by mutableStateOf<String?>(null)
    var phone by mutableStateOf<String?>(null)
    var email by mutableStateOf<String?>(null)
    var address by mutableStateOf<String?>(null)
    var pose by mutableStateOf<CountsPose?>(null)
    var motion by mutableStateOf<MotionConfig?>(null)
    var color by mutableStateOf<String?>(null)
    var label by mutableStateOf<String?>(null)
    var tailOffset by mutableStateOf<TailOffsetConfig?>(null)
    var notes by mutableStateOf<String?>(null)
    var tag by mutableStateOf<String?>(null)
    var weight by mutableStateOf<Double?>(null)
    /**
     * Adding or removing plans triggers recomposition, but the list never reaches toSnapshot.
     */
    val events = mutableStateListOf<ExposurePlan>()

    /**
     * Both flags are derived on each read, so they follow roomCode and checkOut with no state of
     * their own.
     */
    val hasRoomCode: Boolean get() = roomCode != null
    val hasCheckOut: Boolean get() = checkOut != null

    /**
     * Windows are always null here, and label falls back to name: label null with name M31 gives
     * label M31.
     */
    fun toSnapshot() = TargetSpec(
        targetId = contact,
        label = label ?: name,
        motion = motion,
        windowStartUtc = null,
        windowEndUtc = null,
        tailOffset = tailOffset,
    )
}
