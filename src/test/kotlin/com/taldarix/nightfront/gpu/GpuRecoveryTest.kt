/*
 * Checks GpuRecovery.poll against a scripted DeviceProbe and two fake LayerHost surfaces. On a
 * pending loss, poll detaches and reattaches only the DIRECT3D surface, logs the loss and waits
 * through the injected sleep. When the state is Unavailable, the watch ends and logs the reason.
 * The probe's fields are mutable, so a single watch can be stepped through loss, failure and
 * unavailability in turn.
 */
package com.taldarix.nightfront.gpu

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GpuRecoveryTest {
    /**
     * recovered counts calls to recover; it is not asserted here.
     */
    private class Probe(var deviceState: DeviceState, var available: Boolean, var loss: Int?) : DeviceProbe {
        var recovered = 0
        override fun isAvailable() = available
        override fun getState() = deviceState
        override fun getPendingLoss() = loss
        override fun recover() { recovered++ }
    }

    private class Surface(override val renderApiName: String?) : LayerHost {
        val calls = mutableListOf<String>()
        override fun detach() { calls += "detach" }
        override fun setRenderApi(name: String) { calls += "attach $name" }
    }

    @Test
    fun `a device loss recreates the Direct3D surfaces, and an unavailable device turns the watch off`() {
        val log = mutableListOf<String>()
        val waits = mutableListOf<Int>()
        val d3d = Surface("DIRECT3D")
        val software = Surface("SOFTWARE")
        // A non-null pending loss is what poll treats as a device loss.
        val probe = Probe(DeviceState.Armed("adapter"), available = true, loss = 0x887A0005.toInt())
        val watch = GpuRecovery(probe, { listOf(d3d, software) }, { log += it }, { waits += it })
        watch.poll()
        assertEquals(listOf("detach", "attach DIRECT3D"), d3d.calls)
        assertTrue(software.calls.isEmpty())
        // One wait of 1000 is requested after the loss.
        assertEquals(listOf(1000), waits)
        assertTrue(log.single().startsWith("graphics device lost"), log.single())

        // After a loss, a failed device is recovered again rather than ending the watch.
        probe.available = false
        probe.deviceState = DeviceState.Failed(1, "CreateDevice")
        watch.poll()
        // Four calls means a second detach and attach after the Failed state.
        assertEquals(4, d3d.calls.size)
        probe.deviceState = DeviceState.Unavailable("no adapter")
        watch.poll()
        assertFalse(watch.isWatching)
        assertEquals("graphics device watch off: no adapter", log.last())

        // The stand-in canary of this build reads as unavailable.
        val canary = GpuRecovery(DeviceCanary(), { listOf(Surface("DIRECT3D")) }, { log += it }, {})
        // DeviceCanary reads as unavailable on the first poll, so this watch ends at once.
        canary.poll()
        assertFalse(canary.isWatching)
    }
}
