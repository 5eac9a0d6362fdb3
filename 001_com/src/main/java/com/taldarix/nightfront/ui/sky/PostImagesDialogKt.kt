/*
 * Feeds dropped files into an import and loads import settings on demand. Drops become Paths,
 * which are passed with the listener's CatalogTarget to shared state; the job fills a null solve
 * from loadSettings on Dispatchers.IO.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.d.g.u
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import com.taldarix.nightfront.skymap.CatalogTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.datatransfer.DataFlavor
import java.io.File

@OptIn(ExperimentalComposeUiApi::class)
private class FileDropListener(private val state: u<ImageImport>, private val target: CatalogTarget, ) : DragAndDropTarget
{
    // Refuses the drop without a file-list flavor; a non-list payload becomes empty, and each item
    // is cast to File.
    override fun onDrop(event: DragAndDropEvent): Boolean { val transferable = event.awtTransferable; if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
        { return false }; val files = (transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>) ?: emptyList<Any>(); val paths = files.map({ f -> ((f as File).toPath()) })

        state.showImagingFields(target, paths)
        // Reports success only if files arrived, though the state was updated even for none.
        return files.isNotEmpty()
    }
}

private class LoadJob(val target: ImageImport)
{
    suspend fun runIn(scope: CoroutineScope) { // loads only when nothing has been loaded yet
        // Settings load once, inside the Dispatchers.IO context; a solve that is already set is kept.
        if (target.solve == null) { val current = target; current.solve = withContext(Dispatchers.IO) { loadSettings(target.path) } }
    }
}
