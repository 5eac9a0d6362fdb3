/*
 * Builds the main window: a tab strip with a sky-map entry and one tab per open system, a toolbar,
 * an update banner, and below them either the sky map or the selected system's pane. MainWindow
 * reads Workspace state (sessions, selectedId, isListening) on each recomposition and picks
 * SkyMapScreen or SystemPane. It keys the pane by sessionId so remembered state stays with its own
 * session. SystemPane starts that session's side effects and shows a navigation rail beside the
 * chosen section screen. The add menu creates sessions or loads files through
 * Workspace.loadSession, and MainWindow saves the open file paths and the selected index to
 * AppPreferencesStore.
 */
package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.ui.TargetActions
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.catalog.CatalogRepository
import com.taldarix.nightfront.forecast.ForecastFactory
import com.taldarix.nightfront.skymap.SkyObjectIndex
import com.taldarix.nightfront.ui.common.ChangesBanner
import com.taldarix.nightfront.ui.common.DiscoveryDialog
import com.taldarix.nightfront.ui.common.HintTooltip
import com.taldarix.nightfront.ui.common.SystemHeader
import com.taldarix.nightfront.ui.common.WorkspaceToolbar
import com.taldarix.nightfront.ui.NavSection2
import com.taldarix.nightfront.ui.ReleaseNotes
import com.taldarix.nightfront.ui.SectionHints
import com.taldarix.nightfront.ui.UserGuide
import com.taldarix.nightfront.ui.UpdateChecker
import com.taldarix.nightfront.ui.components.UpdateBanner
import com.taldarix.nightfront.ui.jsonFilter
import com.taldarix.nightfront.ui.screens.AnalysisScreen
import com.taldarix.nightfront.ui.pages.ImagingSystemScreen
import com.taldarix.nightfront.ui.pages.ProcessingScreen
import com.taldarix.nightfront.ui.pages.ScheduleScreen
import com.taldarix.nightfront.ui.screens.SiteScreen
import com.taldarix.nightfront.ui.pages.TargetsScreen
import com.taldarix.nightfront.ui.sky.SkyMapBridge
import com.taldarix.nightfront.ui.sky.SkyMapScreen
import com.taldarix.nightfront.ui.theme.AppPalette
import com.taldarix.nightfront.ui.theme.AppTheme
import java.io.File

@Composable
fun MainWindow(workspace: Workspace, repo: CatalogRepository, onExit: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the checker and the onExit it captured for onClose come from the
    // first composition only.
    val updates = remember { UpdateChecker(scope).apply { onClose = onExit } }
    // Reassigned on every recomposition, so hostAction always holds the onExit of the latest call.
    workspace.callbacks = Workspace.Callbacks(hostAction = onExit)
    // Keyed on the remembered checker, so the check starts once and does not restart on
    // recomposition.
    LaunchedEffect(updates) { updates.launchCheck() }
    AppTheme(AppPalette.default()) {
        Surface(Modifier.fillMaxSize()) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        SystemTabStrip(workspace)
                    }
                    WorkspaceToolbar(workspace)
                }
                HorizontalDivider()
                UpdateBanner(updates)
                val selected = workspace.selectedSession
                // The sky map wins over any selected session. When the sky map is not showing and
                // no session is selected, nothing is drawn under the banner.
                if (workspace.isListening) {
                    SkyMapScreen(workspace) { it.resolveTargets(repo) }
                } else if (selected != null) {
                    // Keying by sessionId discards the pane's remembered values and effects when
                    // the selection moves to another session, so forecast objects and dialogs do
                    // not carry over between systems.
                    key(selected.sessionId) {
                        SystemPane(selected, repo, workspace)
                    }
                }
            }
        }
        // Dialogs are drawn for every session whose flag is visible, not just the selected one.
        // Each dismiss clears only its own session's flag, and the bridge is remembered per
        // workspace and system pair.
        for (system in workspace.sessions) {
            key(system.sessionId) {
                if (system.discoveryDialog.visible) {
                    DiscoveryDialog(
                        system,
                        workspace.discovery,
                        { system.discoveryDialog.visible = false },
                        remember(workspace, system) { SkyMapBridge(workspace, system) },
                    )
                }
            }
        }
    }
    // Remember which files are open and which of them is selected.
    val openPaths = workspace.sessions.mapNotNull { it.model.file?.absolutePath }
    // Only sessions with a file are counted, so the index lines up with openPaths. With sessions A
    // (no file), B and C (files) and C selected, openPaths has two entries and the index is 1. A
    // selected session without a file gives -1, which is raised to 0.
    val selectedIndex = workspace.sessions
        .filter { it.model.file != null }
        .indexOfFirst { it.sessionId == workspace.selectedId }
        .coerceAtLeast(0)
    // List keys compare by content, so preferences are rewritten only when the set or order of
    // open paths changes, or the index changes.
    LaunchedEffect(openPaths, selectedIndex) {
        AppPreferencesStore.setStackingGroups(openPaths, selectedIndex)
    }
    // Runs again only if the workspace or repository instance changes. The index built from the
    // repository is set before load is called.
    LaunchedEffect(workspace, repo) {
        workspace.engine.setIndex(SkyObjectIndex.build(repo))
        workspace.engine.load()
    }
}

@Composable
private fun SystemPane(tab: ScreenState, repo: CatalogRepository, workspace: Workspace) {
    val config = tab.model
    val section = tab.section
    // Recreated when the site coordinates, the forecast source or the key change. The factory
    // takes latitude first and longitude second.
    val forecast = remember(config.siteLongitude, config.siteLatitude, config.session.forecastProviderId, config.session.astrosphericApiKey) {
        ForecastFactory.create(config.siteLatitude, config.siteLongitude, config.session.forecastProviderId, config.session.astrosphericApiKey)
    }
    val source = forecast.provider
    // Reruns when the provider or the forecast horizon changes, but applies the forecast only
    // while no forecast hours are held. A change that arrives after hours are loaded does nothing
    // here.
    LaunchedEffect(source, config.forecastHorizon) {
        if (config.forecastHours.isEmpty()) {
            config.applyForecast(source)
        }
    }
    // Resolves again each time the target list changes by equality. An empty list skips
    // resolution.
    LaunchedEffect(config.targets) {
        if (config.targets.isNotEmpty()) {
            config.resolveTargets(repo)
        }
    }
    // Like the next effect, this acts only when isActive is true at first composition or when it
    // flips to true. Turning inactive undoes nothing here.
    LaunchedEffect(config.isActive) {
        if (config.isActive) {
            config.refreshDerived()
        }
    }
    val processing = config.processing
    LaunchedEffect(config.isActive) {
        if (config.isActive) {
            processing.startWatching()
        }
    }
    // Reloads imaging data on activation, and again if the file changes while the session is
    // active.
    LaunchedEffect(config.isActive, config.file) {
        if (config.isActive) {
            config.imaging.reload()
        }
    }
    // Unlike the effects above, this refresh ignores isActive and runs whenever the revision,
    // active flag or either folder changes.
    LaunchedEffect(config.revision, config.isActive, processing.sourceFolder, processing.targetFolder) {
        processing.refreshQueue()
    }
    Row {
        NavigationRail(Modifier.fillMaxHeight()) {
            Spacer(Modifier.height(16.dp))
            // One rail item per section entry. Clicking one sets tab.section, which recomposes the
            // when block below to show that screen.
            for (entry in NavSection2.entries) {
                HintTooltip(SectionHints.sectionDescription(entry)) {
                    NavigationRailItem(
                        selected = section == entry,
                        onClick = { tab.section = entry },
                        icon = { Text(entry.badge, style = MaterialTheme.typography.labelLarge) },
                        label = { Text(entry.label, style = MaterialTheme.typography.labelSmall) },
                    )
                }
            }
            // The weighted spacer pushes the link items to the bottom of the rail.
            Spacer(Modifier.weight(1f))
            // Title and text of the link currently shown in a dialog, if any.
            var shownLink by remember { mutableStateOf<Pair<String, String>?>(null) }
            HintTooltip("The NightFront Discord, in your browser") {
                NavigationRailItem(
                    selected = false,
                    onClick = { shownLink = DiscordLinkOpener.openInvite()?.let { "NightFront Discord" to it } },
                    icon = { Text("#") },
                    label = { Text("Discord") },
                )
            }
            HintTooltip("Release notes for every version") {
                NavigationRailItem(
                    selected = false,
                    onClick = { shownLink = ReleaseNotes.locate()?.let { "Release notes" to it } },
                    icon = { Text("✎") },
                    label = { Text("Notes") },
                )
            }
            HintTooltip("The User Guide (PDF)") {
                NavigationRailItem(
                    selected = false,
                    onClick = { shownLink = UserGuide.locate()?.let { "User Guide" to it } },
                    icon = { Text("?") },
                    label = { Text("Guide") },
                )
            }
            Spacer(Modifier.height(16.dp))
            // The dialog stays up while shownLink is set. Both dismissal and Close clear it, and
            // the body sits in a SelectionContainer so the text can be selected and copied.
            shownLink?.let { (title, body) ->
                AlertDialog(
                    onDismissRequest = { shownLink = null },
                    confirmButton = {
                        TextButton(onClick = { shownLink = null }) { Text("Close") }
                    },
                    title = { Text(title) },
                    text = { SelectionContainer { Text(body) } },
                )
            }
        }
        Column(Modifier.fillMaxSize()) {
            SystemHeader(config)
            FolderChangesNote(processing)
            HorizontalDivider()
            Box(Modifier.weight(1f).fillMaxWidth().padding(16.dp)) {
                when (section) {
                    NavSection2.Site -> SiteScreen(config, forecast)
                    NavSection2.ImagingSystem -> ImagingSystemScreen(tab)
                    // A focus id is passed only when targetFocus is a TargetFocus.ById, otherwise
                    // null. The clear callback resets focus to null, and target additions and
                    // removals go through TargetEdits on this tab.
                    NavSection2.Targets -> TargetsScreen(
                        config,
                        repo,
                        (tab.targetFocus as? TargetFocus.ById)?.id,
                        { tab.targetFocus = null },
                        { TargetEdits.add(tab, it) },
                        { TargetEdits.remove(tab, it) },
                        workspace.engine,
                        { workspace.startListening() },
                        remember(workspace, tab) { SkyMapBridge(workspace, tab) },
                        tab.targets,
                        { tab.targets = it },
                        { tab.discoveryDialog.visible = true },
                        { TargetActions.selectProject(tab, it) },
                    )
                    NavSection2.Schedule -> ScheduleScreen(tab)
                    NavSection2.Analysis -> AnalysisScreen(tab)
                    NavSection2.Processing -> ProcessingScreen(tab)
                }
            }
        }
    }
}

// The tab's trimmed name, else its file name without extension.
private fun displayName(tab: ScreenState): String =
    tab.model.name.trim().ifBlank { tab.model.file?.nameWithoutExtension } ?: "Untitled"

@Composable
private fun SystemTabStrip(workspace: Workspace) {
    // Scrolls horizontally so any number of tabs fits in the one row.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HintTooltip("Your finished images on the sky map. Needs no config") {
            // Highlighted while the sky map is showing, using the same colours as a selected tab.
            val color = if (workspace.isListening) {
                MaterialTheme.colorScheme.surfaceVariant
            } else {
                MaterialTheme.colorScheme.surface
            }
            Surface(
                onClick = { workspace.startListening() },
                modifier = Modifier.padding(horizontal = 2.dp, vertical = 4.dp),
                color = color,
            ) {
                Text("Sky map", Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }
        for (tab in workspace.sessions) {
            // Needs both a matching id and no sky map, so no session tab is highlighted while the
            // sky map is showing.
            val selected = tab.sessionId == workspace.selectedId && !workspace.isListening
            val optimizerRunning = tab.model.optimizerRunning
            val color = if (selected) {
                MaterialTheme.colorScheme.surfaceVariant
            } else {
                MaterialTheme.colorScheme.surface
            }
            Surface(
                onClick = { workspace.selectSession(tab) },
                modifier = Modifier.padding(horizontal = 2.dp, vertical = 4.dp),
                color = color,
            ) {
                Row(
                    Modifier.padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(displayName(tab), style = MaterialTheme.typography.bodyMedium)
                    // The spinner and the disabled close button below both follow
                    // optimizerRunning, so a tab cannot be closed mid-run.
                    if (optimizerRunning) {
                        HintTooltip("Optimizer running; the tab cannot be closed until it ends") {
                            CircularProgressIndicator(Modifier.size(12.dp), strokeWidth = 2.dp)
                        }
                    }
                    Spacer(Modifier.width(4.dp))
                    HintTooltip("Close this tab. Unsaved changes are not kept") {
                        // Removal happens directly on click, with no confirmation step in this
                        // code.
                        TextButton(
                            onClick = { workspace.removeSession(tab) },
                            enabled = !optimizerRunning,
                            contentPadding = PaddingValues(4.dp),
                        ) {
                            Text("✕")
                        }
                    }
                }
            }
        }
        // Open state lives with the strip. The menu's dismiss lambda resets it to false.
        var addMenuOpen by remember { mutableStateOf(false) }
        Box {
            HintTooltip("Add an imaging system, new or from a file") {
                TextButton(onClick = { addMenuOpen = true }) { Text("+") }
            }
            AddSystemMenu(addMenuOpen, { addMenuOpen = false }, workspace)
        }
    }
}

@Composable
private fun AddSystemMenu(expanded: Boolean, onDismiss: () -> Unit, workspace: Workspace) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // The new session is added and selected before the menu closes.
        DropdownMenuItem(
            text = { Text("New system") },
            onClick = {
                workspace.addAndSelect(createSession())
                onDismiss()
            },
        )
        DropdownMenuItem(
            text = { Text("Open…") },
            onClick = {
                onDismiss()
                openSystemFile(workspace)
            },
        )
        // Preferences are read again each time expanded changes. While the menu is closed the list
        // is empty and nothing is loaded.
        val recentFiles = remember(expanded) {
            if (expanded) AppPreferencesStore.load().recentFiles else emptyList()
        }
        if (recentFiles.isNotEmpty()) {
            HorizontalDivider()
            Text(
                "Recent Files",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
            // Items show only the file name, so two recent paths with the same name get identical
            // labels. Each item closes the menu, then opens its full path.
            for (path in recentFiles) {
                DropdownMenuItem(
                    text = { Text(File(path).name) },
                    onClick = {
                        onDismiss()
                        openFile(workspace, File(path))
                    },
                )
            }
        }
    }
}

private fun openSystemFile(workspace: Workspace) {
    // Starts the chooser in the last config directory, or passes null when none is stored.
    val initialDir = AppPreferencesStore.load().lastConfigDir?.let { File(it) }
    // Fully qualified so it calls the ui package's chooser rather than this file's private
    // openFile. The chosen file is passed back through the callback, with jsonFilter passed as the
    // filter.
    com.taldarix.nightfront.ui.openFile(null, initialDir, jsonFilter) { openFile(workspace, it) }
}

private fun openFile(workspace: Workspace, file: File) {
    // Both the chooser and the recent-files items load through here, always passing true.
    workspace.loadSession(file, true)
}

@Composable
private fun FolderChangesNote(processing: ProcessingState) {
    // Shows the processing state's folder changes under the title. Dismissing calls
    // dismissFolderChanges on the same state.
    ChangesBanner(
        "Folder changes",
        processing.folderChanges,
        { processing.dismissFolderChanges() },
        Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
    )
}
