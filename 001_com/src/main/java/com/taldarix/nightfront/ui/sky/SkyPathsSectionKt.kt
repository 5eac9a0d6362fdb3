/*
 * Draws the Sky settings section, where each setting is read from AppPreferencesStore, changed
 * through its setters and shown with a status line worked out off the UI thread. Every write bumps
 * tick, which makes prefs reload, so the new value flows back into each row. Slow checks (ASTAP
 * status, NINA cache lookup, gallery size, tile sizes) run in produceState and show a placeholder
 * text until they return. The tile rows keep a second counter, tilesTick, that re-measures the
 * caches after a cap change or a clear. GalleryFolderRow, StatusRow, Note and CapMenu are layout
 * helpers used only by SkyPathsSection.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.skymap.AstapLocations
import com.taldarix.nightfront.skymap.AstapStatus
import com.taldarix.nightfront.skymap.CacheLocator
import com.taldarix.nightfront.ui.sky.SkyImageCache
import com.taldarix.nightfront.ui.sky.FrameScreenState
import com.taldarix.nightfront.ui.components.InfoTip
import com.taldarix.nightfront.ui.screens.PathPickerRow
import com.taldarix.nightfront.ui.screens.TextPromptRow
import com.taldarix.nightfront.ui.settings.pickFile
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The external locations the Sky tab works from: the gallery folder, the
 * plate solver, the astrometry.net key, the map imagery, the NINA sky cache
 * and the tile caches with their size caps.
 */
@Composable
fun SkyPathsSection(workspace: FrameScreenState, onManageSurveys: () -> Unit) {
    val sky = workspace.sky
    // Bumped after every write through AppPreferencesStore so that prefs is read again.
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on tick and the open gallery, so the store is loaded again after each write here and
    // whenever another gallery opens.
    val prefs = remember(tick, sky.gallery) { AppPreferencesStore.instance.load() }
    // Tied to this composition, so pending cap and clear jobs are cancelled if the section leaves
    // the screen.
    val scope = rememberCoroutineScope()

    HorizontalDivider()
    Text("Sky gallery", style = MaterialTheme.typography.titleSmall)
    GalleryFolderRow(sky, prefs.skyGalleryDir)

    // The plate solver: ASTAP.
    PathPickerRow(
        label = "Plate solver (ASTAP)",
        value = prefs.astapExePath,
        placeholder = "not set — looking in ASTAP's usual install places",
        onPick = {
            pickFile(
                title = "Choose the ASTAP command-line program (astap_cli)",
                initialDir = prefs.astapExePath,
                fallbackDir = ::defaultAstapLocation,
            ) { picked ->
                AppPreferencesStore.instance.setAstapExePath(picked)
                // Reloads prefs, so the new path shows and produceState below detects again with
                // it.
                tick++
            }
        },
        onClear = {
            AppPreferencesStore.instance.setAstapExePath(null)
            tick++
        },
    )
    // Health, not just location.
    val astapStatus by produceState<AstapStatus?>(null, prefs.astapExePath) {
        // Clears the old result first, so a changed path shows "measuring…" rather than the
        // previous path's status while detection runs.
        value = null
        value = withContext(Dispatchers.IO) { AstapStatus.detect(prefs.astapExePath) }
    }
    Note(astapStatus?.let { SizeLabels.astap(it) } ?: "measuring…")

    // The astrometry.net key, edited as a draft and stored only when it differs.
    val keyStored = prefs.astrometryNet?.apiKey.orEmpty()
    // Keyed on the stored key, so the draft is reset to the saved value whenever a save changes
    // what the store holds.
    var keyDraft by remember(keyStored) { mutableStateOf(keyStored) }
    InfoTip(
        "Your nova.astrometry.net API key. Saved on this computer, never shown in a log",
    ) {
        TextPromptRow(
            label = "astrometry.net key",
            value = keyDraft,
            onChange = { keyDraft = it },
            onSet = {
                val typed = keyDraft.trim()
                if (typed != keyStored) {
                    AppPreferencesStore.instance.setAstrometryApiKey(keyDraft)
                    // Reloads prefs, which changes keyStored and resets the draft from it.
                    tick++
                }
            },
        )
    }
    Note("free account · used only when you choose Solve online")

    HorizontalDivider()
    Text("Map imagery", style = MaterialTheme.typography.titleSmall)
    // Surveys are managed in the Sky tab; only their status shows here.
    val imagery = remember(prefs) { SkyImageCache(prefs.skyImagery) }
    StatusRow("Surveys", SizeLabels.surveys(imagery)) {
        InfoTip("Open the Sky tab; the survey picker is in its toolbar") {
            TextButton(onManageSurveys) { Text("Manage") }
        }
    }

    // A blank saved folder counts as unset, so lookup gets null and the Forget button stays
    // hidden.
    val ninaCacheDir = prefs.ninaSkyCacheDir?.takeIf { it.isNotBlank() }
    // Unlike the ASTAP check, this does not reset to null, so the previous lookup stays shown
    // until the new one arrives.
    val ninaCache by produceState<CacheLocator.CacheLookup?>(null, ninaCacheDir) {
        value = withContext(Dispatchers.IO) { CacheLocator.lookup(ninaCacheDir) }
    }
    StatusRow("NINA sky cache", SizeLabels.ninaCache(ninaCache, ninaCacheDir != null)) {
        InfoTip("Choose the folder of a copy of NINA's Framing Assistant cache") {
            TextButton({
                pickDirectory(
                    "Choose the folder of a NINA Framing Assistant cache (it holds CacheInfo.xml)",
                    ninaCacheDir,
                ) { picked ->
                    AppPreferencesStore.instance.setNinaSkyCacheDir(picked.toString())
                    // The sky map, if one is open, reloads its NINA cache so it picks up the new
                    // folder without a restart.
                    sky.skyMap?.ninaCache?.reload()
                    tick++
                }
            }) { Text("Choose…") }
        }
        // Forget only makes sense once a folder has been chosen.
        if (ninaCacheDir != null) {
            InfoTip(
                "Forget the chosen folder and read NINA's own cache on this computer, if it has one",
            ) {
                TextButton({
                    AppPreferencesStore.instance.setNinaSkyCacheDir(null)
                    sky.skyMap?.ninaCache?.reload()
                    tick++
                }) { Text("Forget") }
            }
        }
    }

    // Tile caches: tilesTick re-measures them after a cap change or a clear.
    var tilesTick by remember { mutableIntStateOf(0) }
    var clearing by remember { mutableStateOf(false) }
    // Runs sky.measureTiles again each time tilesTick changes; the value stays null until the
    // first measurement returns.
    val tiles by produceState<TileCounts?>(null, tilesTick) { value = sky.measureTiles() }
    // Falls back to 2 GiB (2 × 1024³ = 2,147,483,648 bytes); the 2L makes this Long arithmetic,
    // since the same product in Int would overflow.
    val photoThreshold = prefs.skyImagery?.surveyTileCap ?: 2L * 1024 * 1024 * 1024
    // Falls back to 8 GiB, 8,589,934,592 bytes.
    val deepZoomThreshold = prefs.skyImagery?.deepZoomTileCap ?: 8L * 1024 * 1024 * 1024

    StatusRow("Survey tiles", SizeLabels.tiles(tiles?.surveyBytes, false)) {
        CapMenu(photoThreshold) { cap ->
            scope.launch {
                // tick reloads prefs so the Limit button shows the new cap, and tilesTick
                // re-measures once the cap has been applied.
                sky.setSurveyTileCap(cap)
                tick++
                tilesTick++
            }
        }
        InfoTip(
            "Delete the downloaded survey tiles from this computer. They download again " +
                "as the map needs them",
        ) {
            // One clearing flag serves both Clear buttons, so starting either clear disables both
            // until it finishes.
            OutlinedButton(
                onClick = {
                    clearing = true
                    scope.launch {
                        sky.clearSurveyTiles()
                        // Cleared only after the clear returns, and then tilesTick re-measures the
                        // emptied cache.
                        clearing = false
                        tilesTick++
                    }
                },
                enabled = !clearing,
            ) { Text("Clear") }
        }
    }
    StatusRow("Deep-zoom tiles", SizeLabels.tiles(tiles?.deepZoomBytes, true)) {
        CapMenu(deepZoomThreshold) { cap ->
            scope.launch {
                sky.setDeepZoomTileCap(cap)
                tick++
                tilesTick++
            }
        }
        InfoTip(
            "Delete the deep-zoom tiles from this computer. They are rebuilt from your originals " +
                "when you zoom in",
        ) {
            OutlinedButton(
                onClick = {
                    clearing = true
                    scope.launch {
                        sky.clearDeepZoomTiles()
                        clearing = false
                        tilesTick++
                    }
                },
                enabled = !clearing,
            ) { Text("Clear") }
        }
    }
}

/**
 * Shows the gallery folder with a Change button and a note of the gallery's entries and size, or
 * why it is closed.
 */
@Composable
private fun GalleryFolderRow(
    sky: SkyState,
    savedFolder: String?,
) {
    val gallery = sky.gallery
    // The open gallery's root wins over the saved folder, so the field shows what is actually in
    // use.
    val shown = gallery?.root?.toString() ?: savedFolder
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Read-only display; the folder changes only through the picker, so edits are ignored.
        OutlinedTextField(
            value = shown ?: "not set — the Sky tab offers to create or open one",
            onValueChange = {},
            modifier = Modifier.weight(1f),
            readOnly = true,
            textStyle = if (shown == null) {
                // A placeholder is drawn in the dimmer variant colour so it does not read as a
                // real path.
                LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                LocalTextStyle.current
            },
            label = { Text("Gallery folder") },
            singleLine = true,
        )
        InfoTip("Choose another gallery folder. The one open now is closed; nothing in it is deleted") {
            Button({
                // The picker starts at the folder shown, or with no start folder when none is set.
                pickDirectory("Choose the Sky gallery folder", shown) { picked ->
                    sky.openGallery(picked, FrameMode.EITHER)
                }
            }) { Text("Change…") }
        }
    }
    // Runs on every recomposition of this row while a gallery is open.
    gallery?.placements?.refresh()
    val entryCount = gallery?.index?.entries?.size
    // Keyed on the gallery and its entry count, so adding or removing entries re-measures the
    // folder; resetting to null first hides the old size meanwhile.
    val galleryBytes by produceState<Long?>(null, gallery, entryCount) {
        value = null
        value = gallery?.let { withContext(Dispatchers.IO) { folderSize(it.root) } }
    }
    Note(
        when {
            // An open gallery takes precedence over the opening state, which takes precedence over
            // the closed message.
            gallery != null -> SizeLabels.gallery(gallery.index.entries, galleryBytes)
            sky.galleryOpening -> "Opening the gallery…"
            else -> SizeLabels.galleryClosed(sky.galleryError)
        },
        error = gallery == null && sky.galleryError != null,
    )
    // With a gallery open, a pending error is not part of the main note, so it gets a red line of
    // its own.
    if (gallery != null) {
        sky.galleryError?.let { Note(it, error = true) }
    }
}

/**
 * A small secondary-colour line, switched to the error colour when error is true.
 */
@Composable
private fun Note(text: String, error: Boolean = false) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondary,
    )
}

/**
 * One settings line: a fixed-width label, a status text that takes the free width, then the row's
 * buttons.
 */
@Composable
private fun StatusRow(
    label: String,
    status: String,
    buttons: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 150 dp width lines up the status texts of consecutive rows.
            Text(label, Modifier.width(150.dp), style = MaterialTheme.typography.bodyMedium)
            Text(
                status,
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
            // Placed after the weighted status, so the buttons sit at the row's right end.
            buttons()
        }
    }
}

/** The size cap of a tile cache, chosen from a menu. */
@Composable
private fun CapMenu(
    current: Long,
    onChoose: (Long) -> Unit,
) {
    // Whether the dropdown is showing; set by the button, cleared on dismiss or choice.
    var open by remember { mutableStateOf(false) }
    Box {
        InfoTip("The most disk this cache may use. The least recently used tiles go first") {
            OutlinedButton(onClick = { open = true }) {
                Text("Limit: ${SizeLabels.formatSize(current)} ▾")
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The current cap joins the list, so the menu shows what is actually set.
            (SizeLabels.steps() + current).distinct().sorted().forEach { size ->
                DropdownMenuItem(
                    text = { Text(SizeLabels.formatSize(size)) },
                    onClick = {
                        open = false
                        onChoose(size)
                    },
                )
            }
        }
    }
}

/** The first of the usual ASTAP places for the current platform. */
private fun defaultAstapLocation(): String =
    AstapLocations.byPlatform().getValue(AstapLocations.platform()).first()

/** Total size of the regular files under [path]; a file or walk that fails counts as 0. */
fun folderSize(path: Path): Long = runCatching {
    // Walks the whole tree and sums the sizes of regular files only; use closes the walk stream,
    // and the outer runCatching turns a failed walk into 0.
    Files.walk(path).use { paths ->
        paths.filter { Files.isRegularFile(it) }
            .mapToLong { file -> runCatching { Files.size(file) }.getOrDefault(0L) }
            .sum()
    }
}.getOrDefault(0L)
