/*
 * Builds the Paths settings group of the Sky tab as Compose UI, reading the stored preferences
 * once per change and writing each edit straight back to AppPreferencesStore. Every write bumps a
 * version counter, which makes SkyPathsSection reload the preferences so all rows show the stored
 * values. Slow measurements, such as ASTAP detection, the NINA cache read, tile cache sizes,
 * gallery size and the count of originals, run in produceState blocks. Each block is keyed on what
 * it depends on. GalleryFolderRow and KeepOriginalsRow follow the open gallery session, and
 * StatusRow, Note and CapMenu give every row the same layout.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.skymap.Outcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.processing.AppBundles
import com.taldarix.nightfront.skymap.AstapLocator
import com.taldarix.nightfront.skymap.AstapStatus
import com.taldarix.nightfront.skymap.FramingCacheReader
import com.taldarix.nightfront.skymap.SkySurveyCatalog
import com.taldarix.nightfront.mosaic.Workspace
import com.taldarix.nightfront.ui.settings.KeyField
import com.taldarix.nightfront.ui.settings.PathRow
import com.taldarix.nightfront.ui.settings.chooseFile
import com.taldarix.nightfront.ui.settings.chooseFolder
import com.taldarix.nightfront.ui.components.HoverTip as Tip
import java.nio.file.Files
import java.nio.file.Path

/**
 * The Sky tab's Paths group: the gallery folder, the plate-solver program and
 * astrometry.net key, the survey and NINA caches, and the two tile caches with
 * the disk cap each is kept under.
 *
 * Sizes and statuses are produced in the background, and measured again only
 * when what they depend on changes, never on every recomposition.
 */
@Composable
fun SkyPathsSection(
    workspace: Workspace,
    onManageSurveys: () -> Unit,
) {
    // The same engine object is passed to GalleryFolderRow as its BandSwitchState, so this section
    // and the gallery row share one session and status.
    val sky = workspace.engine
    // Bumped after every preference write, so the preferences are read again.
    var version by remember { mutableIntStateOf(0) }
    // Keyed on both the version counter and the session, so the preferences are read again after
    // each write made here and also whenever another gallery session opens or closes.
    val prefs = remember(version, sky.session) {
        AppPreferencesStore.load()
    }
    val scope = rememberCoroutineScope()

    HorizontalDivider()
    Text("Sky gallery", style = MaterialTheme.typography.titleSmall)
    GalleryFolderRow(sky, prefs.skyGalleryDir)

    PathRow(
        label = "Plate solver (ASTAP)",
        path = prefs.astapExePath,
        placeholder = "not set — looking in ASTAP's usual install places",
        onBrowse = {
            chooseFile(
                "Choose the ASTAP command-line program (astap_cli)",
                prefs.astapExePath,
                ::defaultAstapCandidate,
            ) { picked ->
                AppPreferencesStore.setAstapExePath(AppBundles.resolveProgramPath(picked, AppBundles.astapNames))
                // The program path is stored only after resolveProgramPath has checked it against
                // the ASTAP names, so the row shows the stored path after the reload, not
                // necessarily the one picked.
                version++
            }
        },
        onClear = {
            AppPreferencesStore.setAstapExePath(null)
            version++
        },
    )
    // Detection runs again only when the stored ASTAP path changes.
    val astap by produceState<AstapStatus?>(null, prefs.astapExePath) {
        // Cleared first so the note reads "measuring…" during a new detection, not the status of
        // the previous path.
        value = null
        value = withContext(Dispatchers.IO) { detectAstapStatus(prefs) }
    }
    // A null status means detection has not finished yet.
    Note(astap?.let { StatusFormatter.describeStarCatalog(it) } ?: "measuring…")

    // astrometry.net: a keyed field with a tip, written back only when it changed.
    val savedKey = prefs.astrometryNet?.apiKey.orEmpty()
    // Holds the text being edited, and starts again from the saved key whenever the saved key
    // changes after a reload.
    var key by remember(savedKey) { mutableStateOf(savedKey) }
    Tip("Your nova.astrometry.net API key. Saved on this computer, never shown in a log") {
        KeyField("astrometry.net key", key, { key = it }) {
            // The typed key is trimmed before it is compared with the saved one, so an edit that
            // only adds spaces writes nothing and does not bump the version.
            if (key.trim() != savedKey) {
                AppPreferencesStore.setAstrometryNetKey(key)
                version++
            }
        }
    }
    Note("free account · used only when you choose Solve online")

    HorizontalDivider()
    Text("Map imagery", style = MaterialTheme.typography.titleSmall)

    // Built again each time the preferences are reloaded, because the prefs object is the key.
    val catalog = remember(prefs) { SkySurveyCatalog(prefs.skyImagery) }
    StatusRow("Surveys", StatusFormatter.describeListing(catalog)) {
        Tip("Open the Sky tab; the survey picker is in its toolbar") {
            OutlinedButton(onClick = onManageSurveys) { Text("Manage…") }
        }
    }

    // A blank stored folder counts as unset, so null reaches resolveCacheFolder, the same as after
    // "Use NINA's own".
    val ninaDir = prefs.ninaSkyCacheDir?.takeIf { it.isNotBlank() }
    // This block does not reset the value first, so the earlier result stays on screen until the
    // new read finishes; a folder that does not resolve gives null.
    val nina by produceState<FramingCacheReader.CacheResult?>(null, ninaDir) {
        value = withContext(Dispatchers.IO) {
            FramingCacheReader.resolveCacheFolder(ninaDir)?.let(FramingCacheReader::readCacheInfo)
        }
    }
    // The second argument tells the formatter whether a folder was chosen, as opposed to NINA's
    // own cache being used.
    StatusRow("NINA sky cache", StatusFormatter.describeCacheFolder(nina, ninaDir != null)) {
        Tip("Choose the folder of a copy of NINA's Framing Assistant cache") {
            OutlinedButton(onClick = {
                chooseFolder(
                    "Choose the folder of a NINA Framing Assistant cache (it holds CacheInfo.xml)",
                    ninaDir,
                ) { path ->
                    AppPreferencesStore.setNinaSkyCacheDir(path)
                    // The map's NINA cache reads the new folder.
                    sky.imagery.imageCache.reload()
                    // The image cache is reloaded before the version bump, so the map reads the
                    // new folder by the time this section recomposes.
                    version++
                }
            }) { Text("Choose…") }
        }
        // The reset button appears only while a chosen folder is stored.
        if (ninaDir != null) {
            Tip("Forget the chosen folder and read NINA's own cache on this computer, if it has one") {
                OutlinedButton(onClick = {
                    AppPreferencesStore.setNinaSkyCacheDir(null)
                    sky.imagery.imageCache.reload()
                    version++
                }) { Text("Use NINA's own") }
            }
        }
    }

    // The browser's two disk caches, each with a cap to choose and a Clear button.
    var cacheVersion by remember { mutableIntStateOf(0) }
    // Both Clear buttons share this flag, so while either cache is being cleared both buttons are
    // disabled.
    var clearing by remember { mutableStateOf(false) }
    // Keyed only on cacheVersion, so sizes are measured when the section first appears and again
    // after each cap change or clear; until then the value is null.
    val sizes by produceState<SkyCacheSizes?>(null, cacheVersion) {
        value = sky.measureCaches()
    }
    // 2 GiB and 8 GiB when no cap has been chosen.
    val tileCap = prefs.skyImagery?.tileCacheCapBytes ?: 2147483648L
    val deepZoomCap = prefs.skyImagery?.deepZoomCapBytes ?: 8589934592L
    StatusRow("Survey tiles", StatusFormatter.describeOnThisComputer(sizes?.surveyTiles, false)) {
        CapMenu(tileCap) { cap ->
            scope.launch {
                // The cap is applied before both counters move; the preferences are then reloaded
                // for the menu label, and the sizes are measured again after the cap has taken
                // effect.
                sky.setSurveyTileCap(cap)
                version++
                cacheVersion++
            }
        }
        Tip("Delete the downloaded survey tiles from this computer. They download again as the map needs them") {
            FilledTonalButton(
                onClick = {
                    clearing = true
                    scope.launch {
                        sky.clearSurveyTiles()
                        // Reset only after the clear returns, and the sizes are measured again
                        // only after that.
                        clearing = false
                        cacheVersion++
                    }
                },
                enabled = !clearing,
            ) { Text("Clear") }
        }
    }
    StatusRow("Deep-zoom tiles", StatusFormatter.describeOnThisComputer(sizes?.deepZoomTiles, true)) {
        CapMenu(deepZoomCap) { cap ->
            scope.launch {
                // Follows the same order as the survey tile cap above: apply, reload the
                // preferences, then measure again.
                sky.setDeepZoomCap(cap)
                version++
                cacheVersion++
            }
        }
        Tip("Delete the deep-zoom tiles from this computer. They come back from the gallery folder, or your originals, when you zoom in") {
            FilledTonalButton(
                onClick = {
                    clearing = true
                    scope.launch {
                        sky.clearDeepZoomTiles()
                        clearing = false
                        cacheVersion++
                    }
                },
                enabled = !clearing,
            ) { Text("Clear") }
        }
    }
    // Only deep-zoom usage is checked against its cap here; the formatter returns null when there
    // is nothing to say, and then no note is shown.
    StatusFormatter.describeOverLimit(sizes?.deepZoomTiles, deepZoomCap)?.let { Note(it) }
}

/** The gallery folder: its path in a read-only field, with a Browse beside it, and the gallery's status. */
@Composable
private fun GalleryFolderRow(
    sky: BandSwitchState,
    savedFolder: String?,
) {
    val session = sky.session
    // An open session's gallery root wins over the saved folder, so the field shows the folder
    // that is actually open.
    val shown = session?.index?.store?.galleryRoot?.toString() ?: savedFolder
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val text = shown ?: "not set — the Sky tab offers to create or open one"
        // The placeholder text uses the muted colour so it does not look like a real path.
        val textStyle = if (shown == null) {
            LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            LocalTextStyle.current
        }
        // Typing does nothing here; the path changes only through Browse.
        OutlinedTextField(
            value = text,
            onValueChange = {},
            modifier = Modifier.weight(1f),
            readOnly = true,
            textStyle = textStyle,
            label = { Text("Gallery folder") },
            singleLine = true,
        )
        Tip("Choose another gallery folder. The one open now is closed; nothing in it is deleted") {
            // Opening a gallery changes the session, which reloads the section's preferences
            // through the session key.
            Button(onClick = {
                chooseFolder("Choose the Sky gallery folder", shown) { path ->
                    sky.openGallery(Path.of(path), OpenMode.EITHER)
                }
            }) { Text("Browse…") }
        }
    }
    val entryCount = session?.index?.entries?.size
    // Keyed on the session and the entry count, so adding or removing entries measures the folder
    // again; the value is reset to null so a stale size is not shown.
    val galleryBytes by produceState<Long?>(null, session, entryCount) {
        value = null
        value = session?.let { withContext(Dispatchers.IO) { sizeOfTree(it.index.store.galleryRoot) } }
    }
    // The second argument shows the note in the error colour only when no gallery is open and the
    // status has text.
    Note(
        if (session != null) StatusFormatter.describeSelection(session.index.entries, galleryBytes)
        else if (sky.opening) "Opening the gallery…"
        else StatusFormatter.orNotOpen(sky.status),
        session == null && sky.status != null,
    )
    // With a gallery open, any status is shown as a separate error line under the selection
    // summary.
    if (session != null) {
        sky.status?.let { Note(it, error = true) }
    }
    if (session != null) {
        KeepOriginalsRow(session)
    }
}

@Composable
private fun KeepOriginalsRow(
    session: GallerySession,
) {
    // Galleries with no originals support show nothing in this row.
    val originals = session.originals ?: return
    val catalog = session.index.store
    val scope = rememberCoroutineScope()
    // Seeded from the gallery so the checkbox shows the real setting.
    var keep by remember(session) { mutableStateOf(catalog.keepOriginals()) }
    // Cleared whenever the session changes, and also cleared by a successful toggle.
    var keepError by remember(session) { mutableStateOf<String?>(null) }
    // Bumped when an archive run starts, which re-keys both measurements below.
    var runs by remember(session) { mutableIntStateOf(0) }
    val originalsBytes by produceState<Long?>(null, session, runs, keep) {
        value = withContext(Dispatchers.IO) { catalog.originals.sizeOfOriginals() }
    }
    // Counted only while keep is on; 0 otherwise, which hides the archive button.
    val missing by produceState(0, session, runs, keep, session.index.entries.size) {
        value = if (keep) withContext(Dispatchers.IO) { originals.listOriginalsToArchive().size } else 0
    }
    // Read on each recomposition, so the note and the button follow the copy work as it
    // progresses.
    val copying = originals.pending
    Tip("Copy each image's original into the gallery folder at full size, so it moves with the gallery. Saved in the gallery, so every computer that opens it keeps them") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = keep,
                onCheckedChange = { on ->
                    scope.launch {
                        // A thrown exception and an Outcome.Failure both end in onFailure, because
                        // error(reason) throws; keep changes only on success, so a failed toggle
                        // leaves the checkbox unchanged and shows the reason.
                        runCatching { withContext(Dispatchers.IO) { catalog.setKeepOriginals(on) } }
                            .mapCatching { if (it is Outcome.Failure) error(it.reason) }
                            .onSuccess {
                                keep = on
                                keepError = null
                            }
                            .onFailure { keepError = it.message }
                    }
                },
            )
            Text("Also keep a copy of each original", style = MaterialTheme.typography.bodyMedium)
        }
    }
    StatusFormatter.describeOriginals(originalsBytes, copying, keep)?.let { Note(it) }
    // The button appears only when keeping is on, no copy is pending, and at least one original is
    // missing.
    if (keep && copying == 0 && missing > 0) {
        Tip("Copy every original this computer can reach that the gallery does not hold yet, one at a time") {
            FilledTonalButton(onClick = {
                if (originals.startArchiveRun() != null) {
                    runs++
                }
            }) {
                Text(StatusFormatter.describeArchiveCount(missing))
            }
        }
    }
    keepError?.let { Note(it, error = true) }
}

/** Small muted note under a row. Pass `error = true` to render it in the error colour. */
@Composable
private fun Note(
    text: String,
    error: Boolean = false,
) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondary,
    )
}

/** A read-only status row: a fixed-width label, its status, and its buttons. */
@Composable
private fun StatusRow(
    label: String,
    status: String,
    buttons: @Composable () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The fixed 150dp label width lines up the status texts of all rows.
            Text(label, Modifier.width(150.dp), style = MaterialTheme.typography.bodyMedium)
            Text(
                status,
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            buttons()
        }
    }
}

/** A dropdown that picks a cache cap, offering the usual caps plus the current one. */
@Composable
private fun CapMenu(
    current: Long,
    onChoose: (Long) -> Unit,
) {
    // Closed again both on dismiss and after each choice.
    var expanded by remember { mutableStateOf(false) }
    Box {
        Tip("The most disk this cache may use. The least recently used tiles go first") {
            FilledTonalButton(onClick = { expanded = true }) {
                Text("Limit: ${StatusFormatter.formatBytes(current)} ▾")
            }
        }
        // The current cap is added to the standard steps, and distinct and sorted keep it once and
        // in size order, so a cap outside the steps still appears and can be chosen again.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            (StatusFormatter.gigabyteSteps + current).distinct().sorted().forEach { option ->
                DropdownMenuItem(
                    text = { Text(StatusFormatter.formatBytes(option)) },
                    onClick = {
                        expanded = false
                        onChoose(option)
                    },
                )
            }
        }
    }
}

/** The first ASTAP program looked for on this platform. */
private fun defaultAstapCandidate(): String =
    AstapLocator.PLATFORM_EXECUTABLES.getValue(AstapLocator.parseOsType()).first()

/**
 * Total size of the regular files in a directory tree: 0 if it does not exist or
 * cannot be walked; a file whose size cannot be read counts as 0.
 */
fun sizeOfTree(path: Path): Long =
    runCatching {
        // Files.walk opens the tree lazily and use closes it. A missing or unreadable tree fails
        // inside the outer runCatching and gives 0. A single file whose size cannot be read adds
        // 0, so files of 10 and 20 bytes plus one unreadable file total 30.
        Files.walk(path).use { files ->
            files.filter { Files.isRegularFile(it) }
                .mapToLong { runCatching { Files.size(it) }.getOrDefault(0L) }
                .sum()
        }
    }.getOrDefault(0L)
