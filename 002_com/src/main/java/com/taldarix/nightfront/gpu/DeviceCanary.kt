package com.taldarix.nightfront.gpu

/**
 * Stand-in for the graphics device canary (a Direct3D device watch): this build holds no native
 * device binding, so the canary never arms and reports itself unavailable, without a cause, and
 * [GpuRecovery] turns its watch off on the first poll.
 */
class DeviceCanary : DeviceProbe {
    override fun isAvailable(): Boolean = false

    override fun getState(): DeviceState = open()

    override fun getPendingLoss(): Int? = null

    override fun recover() {}

    /** Tries to arm the canary; here always [DeviceState.Unavailable]. */
    fun open(): DeviceState = DeviceState.Unavailable("no graphics device canary in this build")

    /** The removed-reason code of the canary's fresh device, or null when it is healthy. */
    fun freshDeviceRemovedCode(): Int? = null

    /** Releases the canary's device. */
    fun release() {}
}
