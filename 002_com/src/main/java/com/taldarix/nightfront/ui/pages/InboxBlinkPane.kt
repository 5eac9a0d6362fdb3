package com.taldarix.nightfront.ui.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.processing.DecodeResult
import com.taldarix.nightfront.processing.InboxMover
import com.taldarix.nightfront.processing.PreviewLoader
import com.taldarix.nightfront.processing.StretchSolver
import com.taldarix.nightfront.ui.BlinkReviewer
import com.taldarix.nightfront.ui.ProjectView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.image.BufferedImage
import java.nio.file.Path

/**
 * The blink of a project's Inbox lights: the stretched preview of the frame clicked last, and each
 * frame with its verdict (accepted until rejected). "Apply" files them through [BlinkReviewer.commitInboxBlink], and [onClose] hides the pane.
 */
@Composable
internal fun InboxBlinkPane(project: ProjectView, reviewer: BlinkReviewer, scope: CoroutineScope, onClose: () -> Unit) {
    var verdicts by remember(project) { mutableStateOf<Map<Path, InboxMover.Verdict>>(emptyMap()) }
    var shown by remember(project) { mutableStateOf(project.inboxLights.firstOrNull()?.path) }
    val preview by produceState<ImageBitmap?>(null, shown) { value = shown?.let { withContext(Dispatchers.IO) { previewOf(it) } } }
    Column(Modifier.padding(start = 32.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        preview?.let { Image(it, shown?.fileName?.toString(), Modifier.height(240.dp)) }
        for (frame in project.inboxLights) {
            val rejected = verdicts[frame.path] == InboxMover.Verdict.REJECTED
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(frame.path.fileName.toString() + (frame.filter?.let { " ($it)" } ?: ""), Modifier.weight(1f).clickable { shown = frame.path },
                    color = if (rejected) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = {
                    verdicts = verdicts + (frame.path to if (rejected) InboxMover.Verdict.ACCEPTED else InboxMover.Verdict.REJECTED)
                }) { Text(if (rejected) "Accept" else "Reject") }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = {
                val applied = verdicts
                onClose()
                scope.launch { reviewer.commitInboxBlink(project, applied) }
            }) { Text("Apply") }
            TextButton(onClick = onClose) { Text("Cancel") }
        }
    }
}

/** The stretched grey preview of [path], or null when it can't be decoded. */
private fun previewOf(path: Path): ImageBitmap? {
    val source = (PreviewLoader().loadPreview(path, 480, 320) as? DecodeResult.Ok)?.preview ?: return null
    val bytes = StretchSolver.renderBytes(source, StretchSolver.stretchCurve(StretchSolver.summarize(source)))
    val image = BufferedImage(source.width, source.height, BufferedImage.TYPE_BYTE_GRAY)
    image.raster.setDataElements(0, 0, source.width, source.height, bytes)
    return image.toComposeImageBitmap()
}
