/*
 * Shows a window for stepping through a list of lights one frame at a time and giving each a
 * verdict. BlinkFrames are built from the lights, and cursor, verdicts, viewport, reference and
 * stretch mode live in one BlinkModel state. Previews are decoded by fitView on the
 * BlinkDecodeWorker's dispatcher and reach the screen in three ways: the frame under the cursor,
 * the reference frame, and a thumbnail loop that runs once. A curve chosen from the mode and both
 * frames' statistics renders the fit image and any zoomed crop. Keys and buttons both go through
 * command; COMMIT snapshots the verdicts, closes the window and only then launches commit on the
 * caller's scope.
 */
package com.taldarix.nightfront.ui.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.taldarix.nightfront.processing.DecodeResult
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.FrameStatistics2
import com.taldarix.nightfront.processing.InboxMover
import com.taldarix.nightfront.processing.SensorStats
import com.taldarix.nightfront.processing.StretchParameters
import com.taldarix.nightfront.processing.StretchSolver
import com.taldarix.nightfront.ui.BlinkReviewer
import com.taldarix.nightfront.ui.ProjectView
import com.taldarix.nightfront.ui.components.BlinkDecodeWorker
import com.taldarix.nightfront.ui.components.BlinkFrame
import com.taldarix.nightfront.ui.components.BlinkItemRenderer
import com.taldarix.nightfront.ui.components.BlinkModel
import com.taldarix.nightfront.ui.components.BlinkWindowComposables
import com.taldarix.nightfront.ui.components.BoundsMeasurePolicy
import com.taldarix.nightfront.ui.components.CleanupObserver
import com.taldarix.nightfront.ui.components.CropTarget
import com.taldarix.nightfront.ui.components.ReviewCommand
import com.taldarix.nightfront.ui.components.loadViewCoroutine
import java.awt.image.BufferedImage
import java.io.IOException
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The blink window of a project's Inbox lights: the stretched preview (PreviewLoader, StretchSolver)
 * of the frame at the cursor, whole or zoomed into a crop that a drag pans, and the strip of every
 * frame with its verdict (accepted until rejected); [lights] are the project's Inbox lights unless another blink
 * (the originals) hands its own, with the [commit] that files them and the verdicts [restored] from its last commit. Arrows, Home and End step; A accepts, R rejects,
 * Space toggles; S stars the frame as the reference the LOCKED stretch holds, M cycles the stretch;
 * + and − zoom, 0 fits. "Commit…" (Enter) files them through [commit] ([BlinkReviewer.commitInboxBlink]), and
 * [onClose] (Escape) closes the window.
 */
@Composable
internal fun InboxBlinkWindow(project: ProjectView, reviewer: BlinkReviewer, scope: CoroutineScope,
    lights: List<FrameHeader> = project.inboxLights, scopeName: String = "Inbox",
    commit: suspend (Map<Path, InboxMover.Verdict>) -> Unit = { reviewer.commitInboxBlink(project, it) },
    restored: Map<Path, InboxMover.Verdict> = emptyMap(), onClose: () -> Unit) {
    // Keyed on project only, so a new lights list for the same project keeps the frames already
    // built; every index-keyed map below (verdicts, thumbs) refers to this list.
    val frames = remember(project) { lights.map(BlinkFrame::create) }
    val state = remember(project) { mutableStateOf(BlinkModel()) }
    LaunchedEffect(restored) {
        // Turns path-keyed verdicts into index-keyed ones and drops paths that are not among the
        // frames, replacing any verdicts already held. For example, frames [a, b, c] with restored
        // {c: REJECTED, z: ACCEPTED} gives {2: REJECTED}. An empty map leaves the state alone.
        if (restored.isNotEmpty()) state.value = state.value.copy(verdicts = frames.indices.mapNotNull { i -> restored[frames[i].path]?.let { i to it } }.toMap())
    }
    val model = state.value
    // The argument is 256 × 1024 × 1024 = 268,435,456.
    val worker = remember(project) { BlinkDecodeWorker(256L * 1024 * 1024) }
    // The CleanupObserver is the DisposableEffectResult, so its disposal runs when the window
    // leaves composition.
    DisposableEffect(worker) { CleanupObserver(worker) }
    // Filled in frame order by the loop below, so thumbs[i] belongs to frames[i]; it can be
    // shorter than frames while that loop runs.
    val thumbs = remember(project) { mutableStateListOf<ImageBitmap>() }
    var crop by remember(project) { mutableStateOf<CropTarget?>(null) }
    var failure by remember(project) { mutableStateOf<String?>(null) }
    // Returns null for a null or out-of-range index, and also when decoding throws IOException,
    // after recording that message in failure. Other exceptions are not caught here.
    suspend fun viewOf(index: Int?): FrameView? = index?.let { frames.getOrNull(it) }?.let { frame ->
        try {
            withContext(worker.dispatcher) { worker.fitView(frame.path) }
        } catch (e: IOException) {
            failure = e.message
            null
        }
    }
    // produceState keeps its last value while the new load runs, so current still holds the
    // previous frame for a moment after the cursor moves.
    val current by produceState<FrameView?>(null, model.cursor) { value = viewOf(model.cursor) }
    // Null while no reference is starred; chooseCurve then receives null reference statistics.
    val reference by produceState<FrameView?>(null, model.referenceIndex) { value = viewOf(model.referenceIndex) }
    LaunchedEffect(worker) {
        // Each thumbnail is stretched with its own stretchCurve, not the chosen mode. A frame that
        // fails becomes a 1×1 placeholder so later thumbnails keep their index.
        for (i in frames.indices) thumbs += viewOf(i)?.let { render(it.preview, StretchSolver.stretchCurve(it.stats)) } ?: ImageBitmap(1, 1)
    }
    val density = LocalDensity.current
    // The view box in pixels for this screen's density; it feeds both the crop loader and the drag
    // handler.
    val viewWidth = with(density) { VIEW_WIDTH.dp.toPx() }
    val viewHeight = with(density) { VIEW_HEIGHT.dp.toPx() }
    LaunchedEffect(model.cursor, model.viewport, current) {
        // No crop is requested until the fit preview is loaded, because the crop needs the source
        // width and height.
        val fit = current ?: return@LaunchedEffect
        loadViewCoroutine(model.viewport.isZoomed, model.viewport.level, viewWidth.toInt(), viewHeight.toInt(), worker, frames,
            model.cursor, model.viewport.centerXSrc.toInt(), fit.preview.sourceWidth, model.viewport.centerYSrc.toInt(),
            fit.preview.sourceHeight, { failure = it }, { crop = it })
    }
    // Null until current loads; the mode, strength and the reference's statistics pick the curve,
    // so starring a reference or cycling the mode re-renders both images.
    val curve = current?.let { StretchSolver.chooseCurve(model.mode, it.stats, reference?.stats, model.strength) }
    // curve comes from current, so it is non-null whenever current is.
    val fitImage = remember(current, curve) { current?.let { render(it.preview, curve!!) } }
    // Rendered only once a curve exists. This crop may still belong to the previous frame, which
    // the check on zoomed filters out.
    val cropImage = remember(crop, curve) { crop?.takeIf { curve != null }?.let { render(it.preview, curve!!) } }

    fun command(c: ReviewCommand) {
        when (c) {
            ReviewCommand.COMMIT -> {
                // Reads state.value rather than model, so a key handler created in an earlier
                // composition still commits the newest verdicts. The snapshot is taken before
                // onClose.
                val applied = state.value.verdictsByPath(frames)
                onClose()
                // Runs on the caller's scope, so the commit outlives the window that has just
                // closed.
                scope.launch { commit(applied) }
            }
            ReviewCommand.CLOSE -> onClose()
            else -> {
                // Every other command goes through BlinkModel.after with the frame count, which
                // bounds moves like LAST.
                val next = state.value.after(c, frames.size)
                val source = current?.preview
                // The first zoom starts at the frame's middle.
                state.value = if (source != null && next.viewport.isZoomed && next.viewport.isOrigin)
                    // For example, a 4000×3000 source is centred at (2000, 1500).
                    next.copy(viewport = next.viewport.copy(centerXSrc = source.sourceWidth / 2f, centerYSrc = source.sourceHeight / 2f))
                else next
            }
        }
    }

    Window(onCloseRequest = onClose, title = "Blink \u2014 ${project.folder.name} $scopeName",
        state = rememberWindowState(width = (VIEW_WIDTH + 40).dp, height = (VIEW_HEIGHT + 260).dp),
        onKeyEvent = { e -> e.type == KeyEventType.KeyDown && commandFor(e.key)?.also(::command) != null }) {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Null when frames is empty.
            val frame = frames.getOrNull(model.cursor)
            // A frame without a REJECTED verdict is shown as accepted.
            Text("${model.cursor + 1}/${frames.size} \u00b7 ${frame?.fileName.orEmpty()}" + (frame?.filter?.let { " ($it)" } ?: "") +
                " \u00b7 ${if (model.currentVerdict == InboxMover.Verdict.REJECTED) "rejected" else "accepted"}" +
                " \u00b7 ${model.countRejected} rejected \u00b7 stretch ${model.mode.name.lowercase()}",
                style = MaterialTheme.typography.bodyMedium)
            // The crop is shown only when it was loaded for the frame under the cursor; otherwise
            // the fit image stands in, so a crop left over from the previous frame never appears.
            val zoomed = model.viewport.isZoomed && cropImage != null && crop?.path == frame?.path
            Box(Modifier.size(VIEW_WIDTH.dp, VIEW_HEIGHT.dp).clipToBounds().background(Color.Black)
                .pointerInput(crop?.path, model.viewport.level,
                    BoundsMeasurePolicy(crop, { state.value = state.value.copy(viewport = it) }, viewWidth, viewHeight, state))) {
                (if (zoomed) cropImage else fitImage)?.let {
                    Image(it, frame?.fileName, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
            }
            val colors = MaterialTheme.colorScheme
            // Rebuilt on each composition with a copy of the thumbnails loaded so far. A click on
            // an item only moves the cursor.
            val renderer = BlinkItemRenderer(frames, model, thumbs.toList(), frames.map { it.filter.orEmpty() },
                frames.map { it.filter.orEmpty() }, colors) { state.value = state.value.copy(cursor = it) }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                items(frames.size) { renderer.renderItem(this, it) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // These buttons issue the same commands as the keys. FIRST, LAST, TOGGLE_VERDICT
                // and ZOOM_FIT have only keys.
                TextButton(onClick = { command(ReviewCommand.PREVIOUS) }) { Text("\u25C0") }
                TextButton(onClick = { command(ReviewCommand.NEXT) }) { Text("\u25B6") }
                OutlinedButton(onClick = { command(ReviewCommand.ZOOM_OUT) }, content = BlinkWindowComposables.minusButtonContent)
                Text(model.viewport.level.label, style = MaterialTheme.typography.bodyMedium)
                OutlinedButton(onClick = { command(ReviewCommand.ZOOM_IN) }, content = BlinkWindowComposables.plusButtonContent)
                TextButton(onClick = { command(ReviewCommand.ACCEPT) }) { Text("Accept") }
                TextButton(onClick = { command(ReviewCommand.REJECT) }) { Text("Reject") }
                TextButton(onClick = { command(ReviewCommand.TOGGLE_REFERENCE) }) { Text("\u2605 Reference") }
                TextButton(onClick = { command(ReviewCommand.CYCLE_STRETCH) }) { Text("Stretch") }
                Button(onClick = { command(ReviewCommand.COMMIT) }, content = BlinkWindowComposables.commitButtonContent)
                // Closes directly, like Escape, so no verdicts are committed.
                TextButton(onClick = onClose) { Text("Cancel") }
            }
            // Shows the message from the latest decode or crop failure.
            failure?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * The view box size in dp; it is also the size fitView asks loadPreview for.
 */
private const val VIEW_WIDTH = 960
private const val VIEW_HEIGHT = 640

/** A frame's fit preview with its statistics, which the stretch curves read. */
private class FrameView(val preview: SensorStats, val stats: FrameStatistics2)

/** [path]'s fit preview, from the worker's cache or decoded into it; a file that can't be previewed throws with its reason. */
private fun BlinkDecodeWorker.fitView(path: Path): FrameView {
    /**
     * With a null key the cache is neither read nor written.
     */
    val key = cache.keyOf(path)
    /**
     * On a cache hit this returns early. When only the preview is cached, the statistics are
     * recomputed with summarize.
     */
    key?.let(cache::previewFor)?.let { return FrameView(it, cache.statisticsFor(key) ?: StretchSolver.summarize(it)) }
    /**
     * Only real decodes are timed; cache hits add no sample.
     */
    val started = System.nanoTime()
    /**
     * A null decoder and an Unsupported or Failed result all become IOException, which viewOf
     * catches and shows as failure.
     */
    val preview = when (val result = decoder?.loadPreview(path, VIEW_WIDTH, VIEW_HEIGHT)) {
        is DecodeResult.Ok -> result.preview
        is DecodeResult.Unsupported -> throw IOException("${path.fileName}: ${result.reason}")
        is DecodeResult.Failed -> throw IOException("${path.fileName}: ${result.reason}")
        null -> throw IOException("the blink window is closed")
    }
    /**
     * Nanoseconds to seconds; for example 250,000,000 ns gives 0.25.
     */
    addSample((System.nanoTime() - started) / 1e9)
    /**
     * Stores the preview and its statistics under the key, so the next call for this path returns
     * from the cache.
     */
    return FrameView(preview, StretchSolver.summarize(preview)).also { view -> key?.let { cache.store(it, preview, view.stats) } }
}

/** The grey image of [preview] under [curve]. */
private fun render(preview: SensorStats, curve: StretchParameters): ImageBitmap {
    val bytes = StretchSolver.renderBytes(preview, curve)
    // One unsigned byte per pixel; setDataElements expects width × height bytes in row order, for
    // example 614,400 for 960×640.
    val image = BufferedImage(preview.width, preview.height, BufferedImage.TYPE_BYTE_GRAY)
    image.raster.setDataElements(0, 0, preview.width, preview.height, bytes)
    return image.toComposeImageBitmap()
}

/** The window's keys. */
private fun commandFor(key: Key): ReviewCommand? = when (key) {
    Key.DirectionLeft -> ReviewCommand.PREVIOUS
    Key.DirectionRight -> ReviewCommand.NEXT
    Key.MoveHome -> ReviewCommand.FIRST
    Key.MoveEnd -> ReviewCommand.LAST
    Key.A -> ReviewCommand.ACCEPT
    Key.R -> ReviewCommand.REJECT
    Key.Spacebar -> ReviewCommand.TOGGLE_VERDICT
    Key.S -> ReviewCommand.TOGGLE_REFERENCE
    Key.M -> ReviewCommand.CYCLE_STRETCH
    // Both keys zoom in.
    Key.Plus, Key.Equals -> ReviewCommand.ZOOM_IN
    Key.Minus -> ReviewCommand.ZOOM_OUT
    Key.Zero -> ReviewCommand.ZOOM_FIT
    Key.Enter -> ReviewCommand.COMMIT
    Key.Escape -> ReviewCommand.CLOSE
    else -> null
}
