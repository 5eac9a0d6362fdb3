package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowScope
import com.taldarix.nightfront.skymap.SkyCatalog
import java.nio.file.Path

/** Content of the post dialog: a drop area, the table of pending images and the Cancel / Post row. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DialogWindowScope.PostImagesContent(
    images: SnapshotStateList<PendingImage>,
    dropTarget: DragAndDropTarget,
    note: String?,
    lastDirectory: Path?,
    catalog: SkyCatalog,
    directoryState: MutableState<Path?>,
    targets: List<SkyTarget>,
    onDismiss: () -> Unit,
    onPost: (List<PendingImage>) -> Unit,
) {
    // Only images with a known target and complete fields can be posted.
    val ready = images.filter { it.target?.id != null && it.metadata.isComplete }
    // The drop target covers the whole dialog and accepts every drag session, so any choice of
    // which files to take has to happen in dropTarget.
    Column(
        Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp)
            .dragAndDropTarget(shouldStartDragAndDrop = { true }, target = dropTarget)
    ) {
        Text("Post images to the Sky gallery", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(6.dp))
        Text(
            "Dashed fields were read from the file (override any); images are solved in the background after Post.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The spacer sits inside let so no gap is left when there is no note.
        note?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(6.dp))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Drop JPEG, PNG or TIFF files here (a FITS, XISF or .wcs beside one can supply its plate solution), or",
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = { browseForImages(lastDirectory, directoryState, images, catalog) }) {
                Text("Browse…")
            }
        }
        Spacer(Modifier.height(8.dp))
        val tableScroll = rememberScrollState()
        // weight(1f) makes the table take only the height that is left, which keeps the Cancel /
        // Post row on screen.
        Column(Modifier.weight(1f)) {
            // The whole table scrolls sideways; only the rows below the header scroll vertically.
            Column(Modifier.weight(1f).horizontalScroll(tableScroll)) {
                ImageTableHeader()
                HorizontalDivider()
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // Labels are built from the whole list in one call rather than row by row, so
                    // a row's label can depend on the other rows. getOrNull passes null to any row
                    // the result has no entry for.
                    val labels = RowLabels.labels(images.map {
                        RowLabels.Entry(it.path.fileName.toString(), it.target?.id, it.target?.name)
                    })
                    images.forEachIndexed { index, image ->
                        PendingImageRow(image, targets, labels.getOrNull(index), onRemove = { images.remove(image) })
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Kept as a display copy (up to 8000 px, JPEG); your original is linked, never changed.",
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(onClick = onDismiss) {
                Text("Cancel")
            }
            Spacer(Modifier.width(8.dp))
            // ready is filtered during composition, so Post hands over only rows that already have
            // a target id and complete metadata; the other rows are left out without a warning.
            // onPost runs before onDismiss so the list is handed over before the dialog closes.
            Button(
                onClick = {
                    onPost(ready)
                    onDismiss()
                },
                enabled = ready.isNotEmpty(),
            ) {
                // The count covers only ready rows. For example, 5 rows with 2 incomplete show
                // "Post (3)".
                Text("Post (${ready.size})")
            }
        }
    }
}
