package com.taldarix.nightfront.gpu

/**
 * The device probe's answer to whether rendering on the graphics device can go on.
 */
sealed interface DeviceState {
    /** The probe is watching the device on the named adapter. */
    data class Armed(val adapter: String) : DeviceState

    /** The probe could not watch the device; [why] says why, [cause] is the error if any. */
    data class Unavailable(val why: String, val cause: Throwable? = null) : DeviceState

    /** A device step failed; [hr] is the result code and [step] names the step that reported it. */
    data class Failed(val hr: Int, val step: String) : DeviceState
}
