package com.taldarix.nightfront.gpu

/**
 * Known DXGI HRESULT values, mapped to their symbolic names, for turning a raw
 * code into a readable message.
 */
object DxgiErrors {
    val notFoundCode = -2005270526
    private const val deviceRemovedCode = -2005270523
    private const val deviceHungCode = -2005270522
    private const val deviceResetCode = -2005270521
    private const val driverInternalErrorCode = -2005270496

    /** Names an HRESULT when it is a known DXGI code, falling back to the hex value. */
    fun describeResult(result: Int): String {
        val name =
            when (result) {
                0 -> "S_OK"
                notFoundCode -> "DXGI_ERROR_NOT_FOUND"
                deviceRemovedCode -> "DXGI_ERROR_DEVICE_REMOVED"
                deviceHungCode -> "DXGI_ERROR_DEVICE_HUNG"
                deviceResetCode -> "DXGI_ERROR_DEVICE_RESET"
                driverInternalErrorCode -> "DXGI_ERROR_DRIVER_INTERNAL_ERROR"
                else -> null
            }
        // HRESULT failures are negative as Int; %X prints the unsigned 32-bit value, so
        // -2005270526 formats as 0x887A0002, giving "DXGI_ERROR_NOT_FOUND (0x887A0002)".
        val hex = "0x%08X".format(result)
        return if (name == null) hex else "$name ($hex)"
    }
}
