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
import com.taldarix.nightfront.R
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
import com.taldarix.nightfront.ui.components.HoverTip as Tip
import java.nio.file.Files
import java.nio.file.Path

private fun defaultAstapPath(): String = defaultAstapCandidate()

@Composable
internal fun ColumnScope.SkyPathsSection(
    solverSession: SolverSession,
    viewModel: SkyViewModel,
    astapPathText: String,
    onPathTextChange: (String) -> Unit,
    operation: SkyOperationState,
) {
    val session = rememberGallerySession(solverSession, viewModel)
    val savedAstapPath = session.gallerySettings.astapPath
    // Kept as a reference so the default path is only looked up when the saved one is blank.
    val suggestedPath = remember { ::defaultAstapPath }
    val galleryStore = session.galleryStore
    val galleryStorage = rememberGalleryStorage(session, galleryStore)
    val archiver = session.originalArchiver
    val coroutineScope = rememberCoroutineScope()
    var storageRefreshKey by remember { mutableIntStateOf(0) }
    var countRefreshKey by remember { mutableIntStateOf(0) }
    // Set while a clear or archive run is in progress.
    var working by remember { mutableStateOf(false) }
    var cacheSizeBytes by remember { mutableStateOf<Long?>(null) }
    // Seeded once from the session; afterwards it only changes through a toggle that succeeded.
    var autoArchiveEnabled by remember { mutableStateOf(session.autoArchiveEnabled) }
    var archiveError by remember { mutableStateOf<String?>(null) }
    // Keyed on the saved path, so the field is reset only when the saved value changes; typing in
    // between is not overwritten.
    LaunchedEffect(savedAstapPath) {
        onPathTextChange(savedAstapPath.ifBlank(suggestedPath))
    }
    // Bumping storageRefreshKey restarts this effect and recomputes the used cache size.
    LaunchedEffect(storageRefreshKey) {
        cacheSizeBytes = withContext(Dispatchers.IO) {
            directorySizeBytes(galleryStorage.cacheDirectory)
        }
    }
    // Both this effect and the next share countRefreshKey, so one bump reloads the limit and the
    // pending count together.
    LaunchedEffect(countRefreshKey) {
        session.cacheLimit = withContext(Dispatchers.IO) {
            // A failed read leaves the limit null rather than crashing the effect.
            runCatching { galleryStore.cacheSettings.limit }.getOrNull()
        }
    }
    LaunchedEffect(countRefreshKey) {
        session.archivePendingCount = withContext(Dispatchers.IO) {
            // A failed listing shows as zero pending originals.
            runCatching { archiver.listOriginalsToArchive().size }.getOrDefault(0)
        }
    }
    SkyPathsFields(
        astapPathText = astapPathText,
        onPathTextChange = onPathTextChange,
        operation = operation,
    )
    CacheSettingsSection(
        store = galleryStore,
        storage = galleryStorage.storage,
        usedBytes = cacheSizeBytes,
        selectedLimit = galleryStorage.selectedLimit,
        onRequestClear = {
            working = true
            coroutineScope.launch {
                // The finally block clears the flag and refreshes counts even if clearing throws,
                // so the archive button is not left disabled.
                try {
                    session.clearCache()
                } finally {
                    working = false
                    countRefreshKey++
                }
            }
        },
        onApplySettings = { limit ->
            coroutineScope.launch {
                session.applyCacheLimit(limit)
                storageRefreshKey++
                countRefreshKey++
            }
        },
        onTrimToLimit = { limit ->
            coroutineScope.launch {
                try {
                    session.trimCacheToLimit(limit)
                } finally {
                    storageRefreshKey++
                    countRefreshKey++
                }
            }
        },
    )
    Section(stringResource(R.string.archive_section_title)) {
        AutoArchiveToggle(
            value = autoArchiveEnabled,
            busy = operation.busy,
            onValueChange = { enabled ->
                coroutineScope.launch {
                    val outcome = withContext(Dispatchers.IO) {
                        galleryStore.setAutoArchiveEnabled(enabled)
                    }
                    // On failure the toggle keeps its previous value and only the message is
                    // shown.
                    if (outcome is Outcome.Failure) {
                        archiveError = outcome.message
                    } else {
                        archiveError = null
                        autoArchiveEnabled = enabled
                    }
                }
            },
        )
        archiveError?.let { Body(it) }
        Body(stringResource(R.string.archive_explainer))
        Body(stringResource(R.string.archive_restriction_note))
        // The pending count is shown only when originals are not archived automatically.
        if (!autoArchiveEnabled) {
            Body(stringResource(R.string.archive_pending_count, session.archivePendingCount))
        }
        ArchiveNowButton(
            enabled = !working,
            onClick = {
                working = true
                coroutineScope.launch {
                    try {
                        session.archivePendingOriginals()
                    } finally {
                        working = false
                        countRefreshKey++
                    }
                }
            },
        )
    }
}
