package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.skymap.PostSystem
import com.taldarix.nightfront.ui.ImagingSystemRef
import com.taldarix.nightfront.ui.ProcessingSettingsStore
import com.taldarix.nightfront.ui.ProjectView
import com.taldarix.nightfront.ui.AnalysisState as ConfigDocument
import com.taldarix.nightfront.ui.ScreenState as ConfigTab
import com.taldarix.nightfront.mosaic.Workspace
import com.taldarix.nightfront.ui.common.HintTooltip
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The sky map screen (the Sky home): the sky map with the gallery setup or the open gallery over it, or the frame
 * pane when the map is in frame mode.
 *
 * resolveTargets resolves each open config's targets, drawn on the map as its bookings, and is handed on to the frame pane.
 */
@Composable
fun SkyMapScreen(
    workspace: Workspace,
    resolveTargets: (ConfigDocument) -> Unit = {}
) {
    val sky = workspace.engine
    // Keyed on the controller, so a new sky instance is started again; leaving the composition
    // cancels a start still running.
    LaunchedEffect(sky) { sky.start() }
    // Once the map is ready, the frames the windows queued are shown, which ends the workspace's
    // busy state; keyed on the queue, so a frame queued later is shown as it comes.
    LaunchedEffect(sky, sky.ready, sky.pendingFrames) {
        if (sky.ready) {
            sky.showRequested()
            workspace.busy = false
        }
    }

    if (!sky.ready) {
        // The map is still starting, or failed to; the status says which.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                sky.status ?: "Starting the sky map…",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        return
    }
    // The open configs' bookings and targets on the map (issue 9), each config's kept while its
    // targets, the night and the browser's pick stay the same.
    val bookings = workspace.sessions.mapNotNull { tab ->
        key(tab.sessionId) {
            LaunchedEffect(tab.model.targets) { resolveTargets(tab.model) }
            remember(tab.model.session, tab.model.resolvedTargets, sky.view.date, sky.browser.name, sky.browser.pendingAction) {
                Comparison.forTab(workspace, sky, tab)
            }
        }
    }
    SideEffect { sky.map.bookings = bookings }

    val session = sky.session
    // Frame mode is checked before the session, so the frame pane shows whether or not a gallery
    // is open, and it may get a null session.
    if (sky.map.mode == ViewMode.FRAME) {
        FramePane(sky, workspace, session, resolveTargets, Modifier.fillMaxSize())
        return
    }

    if (session == null) {
        SetupOverMap(sky)
    } else {
        // The summaries are rebuilt from the tabs on every recomposition, so they follow configs
        // as they are opened and closed.
        GalleryOpen(sky, session, workspace.sessions.toSummaries(), workspace.sessions)
    }
}

/** The open configurations as gallery system summaries; those without a system id are skipped. */
fun List<ConfigTab>.toSummaries(): List<PostSystem> =
    mapNotNull { tab ->
        val document = tab.model
        // Configurations without a system id cannot be matched to gallery entries, so they are
        // left out of the list rather than given a placeholder.
        val id = document.systemId() ?: return@mapNotNull null
        // A blank or whitespace-only title falls back to the file name, and then to "Untitled".
        // For example, title "  " with file "m31.rig.json" gives "m31.rig", because only the last
        // extension is dropped.
        val label = document.name.trim().ifBlank { document.file?.nameWithoutExtension ?: "Untitled" }
        val ref = ImagingSystemRef(id, label)
        BayerPatternResolver.buildFrameRecord(
            id, label, document.optics, ProcessingSettingsStore.getIntegerResampling(ref),
            ProcessingSettingsStore.getProcessingPipeline(), ProcessingSettingsStore.getStackingSettings(ref),
            BayerPatternResolver.SensorType.Unknown
        )
    }

/** The post dialog's settings for a config's own images (issue 9). */
object SkyHome {
    /**
     * [state]'s system as the post dialog sees it, or that of [project]'s rig where the processing
     * settings hold a system of its name; null when neither has a system id.
     */
    fun resolveTarget(state: ConfigDocument, project: ProjectView?): PostSystem? {
        val rig = project?.rig?.folder?.name
        val id = rig?.let { ProcessingSettingsStore.findSystemKeyByName(it) } ?: state.systemId() ?: return null
        val label = rig?.takeIf { id != state.systemId() } ?: state.name.trim().ifBlank { "Untitled" }
        val ref = ImagingSystemRef(id, label)
        return BayerPatternResolver.buildFrameRecord(
            id, label, state.optics, ProcessingSettingsStore.getIntegerResampling(ref),
            ProcessingSettingsStore.getProcessingPipeline(), ProcessingSettingsStore.getStackingSettings(ref),
            BayerPatternResolver.SensorType.Unknown
        )
    }
}

/** The map with the setup card over it, while no gallery is open. */
@Composable
private fun SetupOverMap(sky: BandSwitchState) {
    Box(Modifier.fillMaxSize()) {
        SkyCanvasComposable(sky.map, sky.view, Modifier.fillMaxSize(), imagery = sky.imagery, catalogs = sky.catalogs)
        Surface(
            modifier = Modifier.align(Alignment.Center).widthIn(max = 480.dp).padding(16.dp),
            shape = MaterialTheme.shapes.medium,
            tonalElevation = 6.dp,
            shadowElevation = 8.dp
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // While a gallery is opening, the buttons are hidden, so a second open or create
                // cannot be started from this card.
                if (sky.opening) {
                    Text("Opening the gallery…", style = MaterialTheme.typography.bodyMedium)
                } else {
                    Text("Set up your Sky gallery", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Your posted images and their sky positions live in one folder you " +
                            "choose. It can be any folder, local or on a share. Until you " +
                            "choose one, the map still draws the survey and star layers.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    sky.status?.let { status ->
                        Text(
                            status,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        HintTooltip("Choose a folder to hold a new gallery") {
                            Button(onClick = {
                                chooseFolder("Choose a folder for the new Sky gallery", null) {
                                    sky.openGallery(it, OpenMode.CREATE)
                                }
                            }) { Text("New gallery") }
                        }
                        HintTooltip("Choose a folder that already holds a gallery") {
                            OutlinedButton(onClick = {
                                chooseFolder(
                                    "Choose the folder that holds the Sky gallery (it has gallery.json)",
                                    null
                                ) { sky.openGallery(it, OpenMode.OPEN) }
                            }) { Text("Open gallery") }
                        }
                    }
                    Text(
                        "NightFront writes only inside that folder: gallery.json, an images folder, " +
                            "and thumbnails. It never touches your config files or Projects folders.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    HintTooltip(
                        "Frame a target for one of your open configs: its camera field, or a mosaic " +
                            "grid, at NINA's conventions."
                    ) {
                        TextButton(onClick = { sky.startFraming() }) { Text("Frame a target") }
                    }
                }
            }
        }
    }
}

/** The open gallery: an index error line, then the entry editor or the gallery map, and the add dialog. */
@Composable
private fun GalleryOpen(
    sky: BandSwitchState,
    session: GallerySession,
    systems: List<PostSystem>,
    tabs: List<ConfigTab>
) {
    // This scope belongs to this composable, so a retry still running is cancelled if the gallery
    // view goes away.
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize()) {
        // Read so the card recomposes when the selection changes.
        session.selection.current
        // The index failed to load: say why and offer to read it again.
        session.index.error?.let { error ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    GalleryMessages.indexReadFailureMessage(error),
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                HintTooltip("Read the gallery's index again") {
                    OutlinedButton(onClick = {
                        scope.launch {
                            // The index is read on the IO dispatcher so the UI thread is not
                            // blocked. The selection is cleared only after the reload returns, so
                            // no selection from before the reload is left pointing into the new
                            // index.
                            withContext(Dispatchers.IO) { session.index.reload() }
                            session.selection.current = null
                        }
                    }) { Text("Retry") }
                }
            }
        }
        val editor = sky.editor
        // An open editor replaces the map; the map comes back only once sky.editor is null again.
        if (editor != null) {
            EntryEditorPane(editor, sky, session, Modifier.weight(1f).fillMaxWidth(), systems)
        } else {
            GalleryMap(
                sky.map,
                sky.view,
                session.selection,
                session.markers,
                systems,
                { images -> sky.addImages(session, images) },
                sky.postMessages,
                sky::clearPostMessages,
                { id, action ->
                    // Seed the editor from the entry and the open configurations, if the entry is known.
                    val seed = session.index.entry(id)?.let { EntryEditor.seedFor(it, tabs) }
                    // The seed is null when the index has no entry for this id, and the editor is
                    // still opened.
                    sky.editEntry(id, action, seed)
                },
                Modifier.weight(1f).fillMaxWidth(),
                highlights = sky.highlights,
                resolver = { name -> sky.index?.lookup(name) },
                imagery = sky.imagery,
                images = sky.images,
                gallery = sky.images?.let { images ->
                    sky.solver?.let { GalleryGridItem(session.index.entries, sky.map, sky.imagery, images, it) }
                },
                onPlaced = { session.index.refresh() },
                catalogs = sky.catalogs,
            )
        }
    }
    // The dialog sits outside the Column, so it is drawn over the map or the editor. It stays up
    // while pendingImages is non-null, and both confirm and dismiss clear it.
    sky.pendingImages?.let { pending ->
        PostImagesDialog(
            systems,
            pending,
            sky.pendingDefaults,
            sky.pendingLabel,
            sky.pendingFolder,
            { images ->
                sky.addImages(session, images)
                // Cleared after the images are handed on; this is what closes the dialog.
                sky.pendingImages = null
            },
            { sky.pendingImages = null }
        )
    }
}

/** Asks for a folder and hands the choice on as a Path. */
fun chooseFolder(title: String, currentDir: String?, onPicked: (Path) -> Unit) {
    // A null currentDir passes no starting folder; the picked File is handed on as a Path.
    com.taldarix.nightfront.ui.chooseFolder(
        title = title,
        startDir = currentDir?.let { File(it) },
        onResult = { onPicked(it.toPath()) }
    )
}
