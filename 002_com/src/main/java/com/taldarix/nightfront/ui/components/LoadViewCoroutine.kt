package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.processing.DecodeResult
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.withContext

/**
 * Decodes the crop of frame [index] for [level] on the worker's dispatcher and hands the
 * result to [onTarget]. Nothing is done while not [running] or while the worker has no decoder.
 * A failed decode is reported through [onFailure]; cancellation is passed on.
 */
private suspend fun loadViewCoroutine(
    running: Boolean,
    level: ZoomLevel,
    viewWidth: Int,
    viewHeight: Int,
    worker: BlinkDecodeWorker,
    frames: List<BlinkFrame>,
    index: Int,
    viewCenterX: Int,
    sourceWidth: Int,
    viewCenterY: Int,
    sourceHeight: Int,
    onFailure: (String) -> Unit,
    onTarget: (CropTarget) -> Unit,
) {
    // Returns before any layout or decoder work, so nothing is reported while not running.
    if (!running) return
    val cropRect = poolLayout(level, viewWidth, viewHeight)
    // A missing decoder ends the load quietly: neither onFailure nor onTarget is called.
    val decoder = worker.decoder ?: return
    val path = frames[index].path
    // Centre the crop on the view point, clamped so it does not start before the image origin.
    val cropLeft = (viewCenterX - (cropRect.width - sourceWidth) / 2).coerceAtLeast(0)
    // For example, viewCenterY 50, crop height 300 and sourceHeight 100 give 50 - 100 = -50,
    // clamped to 0.
    val cropTop = (viewCenterY - (cropRect.height - sourceHeight) / 2).coerceAtLeast(0)
    val decodeResult: DecodeResult? =
        try {
            withContext(worker.dispatcher) {
                decoder.loadCrop(
                    path,
                    cropLeft,
                    cropTop,
                    cropRect.width,
                    cropRect.height,
                    cropRect.minScale
                )
            }
        } catch (thrown: CancellationException) {
            // This clause must stay before the Throwable one, or a cancelled load would be
            // reported as a failed view instead of stopping the caller.
            throw thrown
        } catch (thrown: Throwable) {
            // Any other decode failure is reported instead of being thrown.
            onFailure(
                "${path.fileName}: ${level.label} view failed " +
                    "(${thrown::class.simpleName}: ${thrown.message})"
            )
            null
        }
    // A null or non-Ok result produces no target, so the previous target stays as it was.
    if (decodeResult is DecodeResult.Ok) {
        onTarget(
            CropTarget(
                path = path,
                level = level,
                originX = cropLeft,
                originY = cropTop,
                preview = decodeResult.preview
            )
        )
    }
}
