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
internal suspend fun loadViewCoroutine(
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
    // Centre the crop on the view point, clamped so it stays inside the image. For example,
    // viewCenterY 50, crop height 300 and sourceHeight 100 give 50 - 150 = -100, clamped to 0.
    val cropLeft = (viewCenterX - cropRect.width / 2).coerceIn(0, (sourceWidth - cropRect.width).coerceAtLeast(0))
    val cropTop = (viewCenterY - cropRect.height / 2).coerceIn(0, (sourceHeight - cropRect.height).coerceAtLeast(0))
    val decodeResult: DecodeResult? =
        try {
            withContext(worker.dispatcher) {
                decoder.loadCrop(
                    path,
                    cropLeft,
                    cropTop,
                    cropRect.width,
                    cropRect.height,
                    cropRect.poolFactor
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

/**
 * The crop that fills a [viewWidth] x [viewHeight] view at [level]: the source pixels the view
 * spans at the level's scale, pooled by its factor. For example, a 1000 x 800 view at 25 % spans
 * 4000 x 3200 source pixels pooled by 4.
 */
internal fun poolLayout(level: ZoomLevel, viewWidth: Int, viewHeight: Int): CropRequest =
    CropRequest(
        (viewWidth / level.sourceScale).toInt().coerceAtLeast(1),
        (viewHeight / level.sourceScale).toInt().coerceAtLeast(1),
        level.poolFactor,
    )
