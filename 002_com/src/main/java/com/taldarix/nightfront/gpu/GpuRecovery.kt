package com.taldarix.nightfront.gpu

import java.awt.Container
import java.awt.Window
import java.awt.event.ActionEvent
import java.time.Instant
import javax.swing.Timer
import org.jetbrains.skiko.SkiaLayer

/**
 * Watches the graphics device and recreates every Direct3D window surface after the
 * probe observes a device loss.
 *
 * [surfaceSupplier] lists the current window surfaces, [logger] writes one log line and
 * [retryCallback] waits the given number of milliseconds before the surfaces are reattached.
 */
class GpuRecovery(
    private val probe: DeviceProbe,
    private val surfaceSupplier: () -> List<LayerHost>,
    private val logger: (String) -> Unit,
    private val retryCallback: (Int) -> Unit,
) {
    /**
     * A nonzero count makes a later Failed state recoverable instead of ending the watch.
     */
    private var lossCount = 0
    private var watching = true

    /** Whether the poll loop should stay scheduled (cleared by [poll] when the watch goes off). */
    val isWatching: Boolean get() = watching

    /**
     * One step of the poll loop: checks the device and recreates the Direct3D surfaces
     * when a loss is reported.
     */
    fun poll() {
        if (!watching) {
            return
        }
        val supplied = surfaceSupplier()
        // Only Direct3D surfaces are recovered here.
        val surfaces = supplied.filter { it.renderApiName == "DIRECT3D" }
        // With no Direct3D surface there is nothing to recreate, so the probe is only set up again
        // and lossCount stays unchanged.
        if (surfaces.isEmpty()) {
            probe.recover()
            return
        }
        if (!probe.isAvailable()) {
            // Reached only when the device is unusable; an Armed state here does nothing and the
            // next tick checks again.
            when (val cause = probe.getState()) {
                is DeviceState.Armed -> {}
                is DeviceState.Unavailable -> {
                    watching = false
                    logger("graphics device watch off: ${cause.why}")
                }
                is DeviceState.Failed -> {
                    // Once a loss has been recovered, a Failed state is handled as another loss.
                    if (lossCount > 0) {
                        recreateSurfaces(cause.hr, surfaces)
                    } else {
                        // A failure before any recovered loss turns the watch off for good.
                        watching = false
                        val reason = DxgiErrors.describeResult(cause.hr)
                        logger("graphics device watch off: ${cause.step} $reason")
                    }
                }
            }
            return
        }
        // A pending loss is checked only while the device reports itself usable.
        val pendingLoss = probe.getPendingLoss()
        if (pendingLoss != null) {
            recreateSurfaces(pendingLoss, surfaces)
            return
        }
    }

    private fun recreateSurfaces(hresult: Int, surfaces: List<LayerHost>) {
        // The ordinal comes from the updated count, so the first recovery formats 1.
        lossCount += 1
        val ordinal = surfaces.first().renderApiName ?: "DIRECT3D"
        probe.recover()

        // Detach every surface; one failing surface must not block the others.
        val detachError = surfaces.mapNotNull { host ->
            runCatching { host.detach() }.exceptionOrNull()
        }.firstOrNull()

        // Give the device time to settle before the surfaces are attached again.
        retryCallback(1000)

        // Every surface is tried; only the first error is logged.
        val reattachErrors = surfaces.mapNotNull { host ->
            runCatching { host.setRenderApi(ordinal) }.exceptionOrNull()
        }

        // Read after reattach, so it names the render APIs the surfaces now report.
        val describeNames = surfaces.map { it.renderApiName ?: "?" }.distinct().joinToString("/")
        val reason = DxgiErrors.describeResult(hresult)
        val detachSuffix = detachError?.let { "; detach failed: $it" }.orEmpty()
        val reattachSuffix = reattachErrors.firstOrNull()?.let { "; reattach failed: $it" }.orEmpty()
        logger(
            "graphics device lost ($reason, loss $lossCount this session): recreated " +
                "${surfaces.size} window surface(s) on $ordinal, now drawing on $describeNames$detachSuffix$reattachSuffix",
        )
    }

    companion object {
        /** Device poll interval: 1,000 ms. */
        private const val POLL_INTERVAL_MS = 1000

        @Volatile
        private var watchTimer: Timer? = null

        /**
         * Starts the device watch once, on Windows only: a repeating Swing timer that
         * drives [poll] until the watch turns itself off.
         */
        fun start() {
            if (watchTimer != null) {
                return
            }
            // A missing os.name counts as not Windows.
            val isWindows = (System.getProperty("os.name") ?: "").startsWith("Windows")
            if (!isWindows) {
                return
            }
            val watch = GpuRecovery(DeviceCanary(), ::windowSurfaces, ::logLine, ::sleepMillis)
            // The Swing timer fires on the event dispatch thread, so poll and the window scan run
            // there.
            val timer = Timer(POLL_INTERVAL_MS) { onTimerTick(watch, it) }
            timer.isRepeats = true
            timer.start()
            watchTimer = timer
        }

        private fun logLine(message: String) {
            System.err.println("${Instant.now()} [GpuRecovery] $message")
        }

        /** The layers of every displayable window, as recovery handles; recursive scan. */
        private fun windowSurfaces(): List<LayerHost> = Window.getWindows()
            .filter { it.isDisplayable }
            .flatMap { findSurfaceLayers(it) }
            .map { SkiaLayerHost(it) }

        private fun findSurfaceLayers(container: Container): List<SkiaLayer> =
            container.components.flatMap { child ->
                when (child) {
                    is SkiaLayer -> listOf(child)
                    is Container -> findSurfaceLayers(child)
                    else -> emptyList()
                }
            }

        private fun sleepMillis(delay: Int) {
            Thread.sleep(delay.toLong())
        }

        /**
         * An exception from poll is logged and polling continues; only isWatching turning false
         * stops the timer.
         */
        private fun onTimerTick(gpu: GpuRecovery, event: ActionEvent) {
            runCatching { gpu.poll() }
                .onFailure { logLine("graphics device watch failed: $it") }
            // Stop polling once the watch has turned itself off.
            if (!gpu.isWatching) {
                (event.source as? Timer)?.stop()
            }
        }
    }
}
