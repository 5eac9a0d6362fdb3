package com.taldarix.nightfront.gpu

/**
 * Stand-in for the Direct3D device canary: this build holds no native Direct3D probe, so the
 * device reads as unavailable and [GpuRecovery] turns its watch off on the first poll.
 */
class DeviceCanary : DeviceProbe {
    override fun isAvailable(): Boolean = false

    override fun getState(): DeviceState = DeviceState.Unavailable("no Direct3D device probe in this build")

    override fun getPendingLoss(): Int? = null

    override fun recover() {}
}
