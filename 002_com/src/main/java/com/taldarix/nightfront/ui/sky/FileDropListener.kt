package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import com.taldarix.nightfront.skymap.PostRowInput
import java.awt.datatransfer.DataFlavor
import java.io.File

/**
 * Takes files dropped on the post window and adds them as rows.
 */
internal class FileDropListener(
    private val images: SnapshotStateList<ImageFile>,
    private val input: PostRowInput,
) : DragAndDropTarget {
    @OptIn(ExperimentalComposeUiApi::class)
    override fun onDrop(event: DragAndDropEvent): Boolean {
        val transferable = event.awtTransferable
        // Payloads other than a file list, such as plain text, are refused, so the drop reports as
        // not accepted.
        if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return false
        val files = transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*> ?: emptyList<Any?>()
        addNewImages(images, input, files.map { (it as File).toPath() })
        // An empty list still reaches addNewImages, but the drop then reports false.
        return files.isNotEmpty()
    }
}
