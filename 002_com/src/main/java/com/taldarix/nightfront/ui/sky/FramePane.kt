package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.Planner
import com.taldarix.nightfront.app.buildCriteria
import com.taldarix.nightfront.app.resolveHorizon
import com.taldarix.nightfront.mosaic.Workspace
import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.skymap.GridLayout
import com.taldarix.nightfront.theme.LocalAppColors
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm
import java.time.LocalDate

/**
 * The map in frame mode: a bar to pick one of the open configs and one of its targets, which is framed on
 * the map through [BandSwitchState.frameOnMap] (or one of its transit reservations, [ReservationActions], whose comparison
 * stars are then marked, [SnapshotBuilder]), with the discovery plan shown for a config drawn ([buildPlacements]) and stepped, and the map with the shown frame's centre marked (and a comet's head and tail arrow, [drawLinks]), over the picked config's horizon ([HorizonLayer]). The picked
 * config's targets are resolved through [resolveTargets]; [session] is the open gallery, if any. The shown frame
 * is held as a [Frame], its panels drawn ([drawOverlay]), that a drag on it or the bar under it moves and turns, the bar
 * sizing a camera grid ([ScaleEditor]) and aiming a new frame at an object found by name ([ObjectFinder]), and that writes back to its config through [FramingService]
 * (a move that resets accepted time is confirmed first).
 */
@Composable
internal fun FramePane(
    sky: BandSwitchState,
    workspace: Workspace,
    session: GallerySession?,
    resolveTargets: (AnalysisState) -> Unit,
    modifier: Modifier = Modifier,
) {
    var tabId by remember { mutableStateOf(workspace.sessions.firstOrNull()?.sessionId) }
    val tab = workspace.sessions.firstOrNull { it.sessionId == tabId }
    LaunchedEffect(tab) { tab?.let { resolveTargets(it.model) } }
    // The shown seed laid out as a frame the controls below move and turn, and write back to its config.
    val scope = rememberCoroutineScope()
    val frame = remember { Frame(scope) }
    // The seed's config gives the frame its camera field, which lays out its panels.
    LaunchedEffect(sky.shownFrame) {
        sky.shownFrame?.let { seed ->
            frame.frame = workspace.sessions.firstOrNull { it.sessionId == seed.tabId }?.model?.optics?.let { CatalogEntry.Bounds.ExposureScaleFactory.create(it) }
            frame.applySeed(seed)
        }
    }
    var note by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf<FramingRequest?>(null) }
    var angle by remember { mutableStateOf("") }
    var overlap by remember { mutableStateOf("") }
    // A name found through the map's index aims a new frame at the object ([Frame.aimAt]) and centres the map on it.
    val finder = remember(frame) {
        ObjectFinder({ sky.index?.lookup(it) }, { found ->
            frame.aimAt(found)
            sky.map.jumpTo(found.raDeg, found.decDeg, found.majorAxisDeg() ?: Double.NaN)
        }, {})
    }
    // The name of the planned target being created from the frame; null while none is.
    var naming by remember { mutableStateOf<String?>(null) }
    // The target last picked to frame, whose project images Post images… offers to the open gallery.
    var picked by remember { mutableStateOf<BookingForm?>(null) }
    var discarding by remember { mutableStateOf(false) }
    var nightText by remember { mutableStateOf("") }
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A frame moved and not yet saved is discarded (back to its seed) or kept first.
            OutlinedButton(onClick = { if (frame.hasPositionChanged) discarding = true else sky.map.mode = ViewMode.MAP }) { Text(if (session != null) "Back to the gallery" else "Back to the map") }
            Text("Frame for:", style = MaterialTheme.typography.labelLarge)
            workspace.sessions.forEach { each ->
                FilterChip(each.sessionId == tabId, { tabId = each.sessionId }, label = { Text(each.model.name) })
            }
            if (tab != null) {
                Text("Target:", style = MaterialTheme.typography.labelLarge)
                tab.model.bookings().forEach { booking ->
                    OutlinedButton(onClick = { picked = booking; sky.frameOnMap(tab, booking) }) { Text(booking.name) }
                }
                // The night the map is drawn for: a night back or on, tonight again, or a typed night.
                val site = tab.model.location
                OutlinedButton(onClick = { sky.view.shiftBy(-1, site) }) { Text("◀") }
                Text(sky.view.dateOrResolve(site).toString(), style = MaterialTheme.typography.labelLarge)
                OutlinedButton(onClick = { sky.view.shiftBy(1, site) }) { Text("▶") }
                TextButton(onClick = { sky.view.reset() }, enabled = !sky.view.isUnset) { Text("Tonight") }
                OutlinedTextField(nightText, { nightText = it }, singleLine = true, placeholder = { Text("yyyy-mm-dd") })
                OutlinedButton(onClick = {
                    runCatching { LocalDate.parse(nightText.trim()) }.getOrNull()?.let { sky.view.setUnlessDefault(it, site) }
                }) { Text("Go to night…") }
                // A transit reservation frames its host on its night, with its comparison stars (SnapshotBuilder).
                tab.model.reservations?.forEach { r ->
                    r.id?.let { id -> OutlinedButton(onClick = { note = ReservationActions(workspace, tab).rescheduleReservation(id) }) { Text(r.planetName ?: id) } }
                }
            }
        }
        val framedTab = workspace.sessions.firstOrNull { it.sessionId == frame.name }
        if (framedTab != null && frame.position != null) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The discovery plan shown for this config: steps to its previous or next entry, and Clear.
                val planSteps = ReservationActions(workspace, framedTab)
                sky.currentGallery?.let { plan ->
                    SkyDiscoveryResultsChip(plan, true, sky::clearGallery, { planSteps.scheduleNext(it) }, planSteps::canScheduleNext)
                }
                listOf("←" to (-20.0 to 0.0), "→" to (20.0 to 0.0), "↑" to (0.0 to -20.0), "↓" to (0.0 to 20.0)).forEach { (label, step) ->
                    OutlinedButton(onClick = { sky.map.projection?.let { frame.tryMoveBy(it, step.first, step.second) } }) { Text(label) }
                }
                OutlinedButton(onClick = { frame.applyToggle(clockwise = false, finePitch = false) }) { Text("⟲") }
                OutlinedButton(onClick = { frame.applyToggle(clockwise = true, finePitch = false) }) { Text("⟳") }
                OutlinedTextField(angle, { angle = it }, label = { Text("Angle (°)") }, singleLine = true)
                OutlinedButton(onClick = { note = frame.resolveSearch(angle) }) { Text("Turn to") }
                OutlinedTextField(finder.query, { finder.query = it }, singleLine = true, placeholder = { Text("Find an object") })
                OutlinedButton(onClick = { finder.search(scope) }, enabled = finder.canSearch) { Text("Find") }
                finder.status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // A camera grid's size and overlap (ScaleEditor), for a frame not yet written.
                (frame.position?.grid as? GridLayout.Camera)?.let { grid ->
                    Text("${grid.columns} × ${grid.rows}", style = MaterialTheme.typography.labelLarge)
                    OutlinedButton(onClick = { frame.setAlignment(ScaleEditor.withHorizontalSteps(grid, grid.columns - 1)) }) { Text("− col") }
                    OutlinedButton(onClick = { frame.setAlignment(ScaleEditor.withHorizontalSteps(grid, grid.columns + 1)) }) { Text("+ col") }
                    OutlinedButton(onClick = { frame.setAlignment(ScaleEditor.withVerticalSteps(grid, grid.rows - 1)) }) { Text("− row") }
                    OutlinedButton(onClick = { frame.setAlignment(ScaleEditor.withVerticalSteps(grid, grid.rows + 1)) }) { Text("+ row") }
                    OutlinedTextField(overlap, { overlap = it }, label = { Text(if (grid.overlap is CatalogEntry.Offset.PixelOffset) "Overlap (px)" else "Overlap (%)") }, singleLine = true)
                    OutlinedButton(onClick = { ScaleEditor.withZoomPercent(grid, overlap)?.let(frame::setAlignment) }) { Text("Set overlap") }
                    OutlinedButton(onClick = { frame.setAlignment(ScaleEditor.withUnitToggled(grid, grid.overlap !is CatalogEntry.Offset.PixelOffset, frame.frame)) }) { Text("% ⇄ px") }
                }
                OutlinedButton(onClick = {
                    when (val done = FramingService.moveFrame(framedTab, frame)) {
                        is FrameCommand.Said -> note = done.note
                        is FrameCommand.Confirm -> confirm = done.pending
                    }
                }) { Text("Move and save") }
                // A comet's frame: the map centred on its head on the shown night.
                sky.shownFrame?.comet?.let { c ->
                    OutlinedButton(onClick = { sky.map.jumpTo(c.head.raDeg, c.head.decDeg, Double.NaN) }) {
                        Text("Center on the head", softWrap = false, maxLines = 1)
                    }
                }
                val name = naming
                if (name == null) {
                    OutlinedButton(onClick = { naming = "" }) { Text("Create planned target…") }
                } else {
                    OutlinedTextField(name, { naming = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedButton(onClick = {
                        val done = FramingService.writeFrame(framedTab, frame, name)
                        note = done.message
                        if (done.ok) naming = null
                    }) { Text("Create and save") }
                    TextButton(onClick = { naming = null }) { Text("Cancel") }
                }
                // The picked target's newest project image (a mosaic's: all its panels' bookings) goes up in the gallery's post dialog.
                picked?.let { b ->
                    OutlinedButton(onClick = {
                        ProjectImages.applyFrameSummary(sky, framedTab.model, framedTab.model.bookings().filter { (it.checkOut ?: it.name) == (b.checkOut ?: b.name) })
                        sky.map.mode = ViewMode.MAP
                    }, enabled = session != null) { Text("Post images…") }
                }
                (frame.title ?: note ?: framedTab.model.frameMessage)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            Text(
                "Drag to move; drag the round handle to turn. Nothing is saved until Create or Move.",
                Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (discarding) {
            AlertDialog(
                onDismissRequest = { discarding = false },
                title = { Text("Discard this frame?") },
                confirmButton = {
                    TextButton(onClick = {
                        discarding = false
                        sky.shownFrame?.let(frame::restoreSeed)
                        sky.map.mode = ViewMode.MAP
                    }) { Text("Discard") }
                },
                dismissButton = { TextButton(onClick = { discarding = false }) { Text("Keep") } },
            )
        }
        val request = confirm
        if (request != null && framedTab != null) {
            AlertDialog(
                onDismissRequest = { confirm = null },
                title = { Text(UiMessages.moveTitle(request)) },
                text = { Text(UiMessages.moveDetails(request, framedTab.model.name)) },
                confirmButton = {
                    TextButton(onClick = { confirm = null; note = FramingService.applyWrite(framedTab, frame, request).note }) { Text("Move") }
                },
                dismissButton = { TextButton(onClick = { confirm = null }) { Text("Cancel") } },
            )
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            SkyCanvasComposable(sky.map, sky.view, Modifier.matchParentSize(), frame, sky.imagery)
            val pose = frame.position ?: sky.shownFrame?.pose
            val comet = sky.shownFrame?.comet
            val colors = LocalAppColors.current
            val floor = remember(tab?.model?.session) {
                tab?.model?.session?.let { ElevationTable.buildTable(buildCriteria(it, resolveHorizon(it, null))) }
            }
            // The shown reservation's comparison stars, in the frame or not at its pose.
            val detail = sky.browser.detail?.takeIf { sky.browser.name == framedTab?.sessionId }
            val stars = framedTab?.let { t -> detail?.let { SnapshotBuilder.buildSnapshot(t.model, it, frame.position, frame.frame) } }
            val measurer = rememberTextMeasurer()
            Canvas(Modifier.matchParentSize()) {
                val view = sky.map.projection ?: return@Canvas
                stars?.let { s -> drawIntoCanvas { drawMarkers(it.nativeCanvas, view, s, frame.query, colors) } }
                // The discovery plan shown on the map: each ranked entry's outlines and number.
                sky.currentGallery?.let { plan ->
                    var placed: LabelBatch? = null
                    drawIntoCanvas { placed = buildPlacements(it.nativeCanvas, view, plan, sky.selectedEntry?.catalogObject, colors) }
                    placed?.let { drawPlacements(this, it, colors, measurer) }
                }
                // The picked config's horizon at the start of the frame's night (tonight without a frame).
                if (tab != null && floor != null && sky.map.showHorizon) {
                    val site = tab.model
                    val night = sky.shownFrame?.night ?: sky.view.dateOrResolve(site.location)
                    val epoch = Planner.nightStartEpoch(night, site.location, site.twilight)
                    drawIntoCanvas { HorizonLayer.draw(it.nativeCanvas, view, floor, site.location, epoch, colors) }
                }
                // The frame's panels, with its rotation handle while it may turn.
                drawIntoCanvas { drawOverlay(it.nativeCanvas, view, model = frame, palette = colors) }
                val at = pose?.let { view.project(it.raDeg, it.decDeg) } ?: return@Canvas
                val c = Offset(at.x.toFloat(), at.y.toFloat())
                drawLine(Color.Red, c - Offset(10f, 0f), c + Offset(10f, 0f), 2f)
                drawLine(Color.Red, c - Offset(0f, 10f), c + Offset(0f, 10f), 2f)
                // A comet's head, its link to the frame centre and its tail arrow.
                comet?.let { drawIntoCanvas { canvas -> drawLinks(canvas.nativeCanvas, view, it, pose.toRaDec(), colors) } }
            }
            // The card of the plan's selected object: its facts and charts, Frame this and Create planned target.
            val entry = sky.selectedEntry
            var closed by remember(entry) { mutableStateOf(false) }
            if (entry != null && framedTab != null && !closed) {
                val o = entry.catalogObject
                val actions = ReservationActions(workspace, framedTab)
                SkyCatalogCard(
                    o, sky.catalogs, sky.catalogs.toSelection(framedTab.model.optics), framedTab.model.name,
                    SkyCardActions(
                        { actions.scheduleObservation(entry.entry) },
                        { actions.scheduleObservation(entry.entry); naming = o.displayName },
                        framedTab.model, o.displayName,
                    ),
                    "Close", { closed = true }, Modifier.align(Alignment.TopEnd).width(panelWidth), sky.currentGallery,
                )
            }
            if (workspace.sessions.isEmpty()) {
                Text("Open a config to frame one of its targets.", Modifier.align(Alignment.Center), color = Color.LightGray)
            }
        }
    }
}
