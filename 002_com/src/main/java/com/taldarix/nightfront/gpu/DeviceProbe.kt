package com.taldarix.nightfront.gpu

/**
 * What the recovery poll loop needs from the graphics device watch, so tests can
 * substitute a fake for the real device.
 */
interface DeviceProbe {
    /** Whether the graphics device is usable right now. */
    fun isAvailable(): Boolean

    /** The full device state ([DeviceState] documents each case). */
    fun getState(): DeviceState

    /** The result code of an observed device loss, or null when none is pending. */
    fun getPendingLoss(): Int?

    /** Sets the device watch up again. */
    fun recover()
}
