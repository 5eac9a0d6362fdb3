package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.catalog.SimbadResolver
import com.taldarix.nightfront.skymap.AstapSolver
import com.taldarix.nightfront.skymap.DecodeExecutor
import com.taldarix.nightfront.skymap.ObjectResolver
import com.taldarix.nightfront.skymap.PlateSolver
import com.taldarix.nightfront.skymap.PyramidZoomSource
import com.taldarix.nightfront.skymap.ViewRenderer
import com.taldarix.nightfront.skymap.EditDetailsInput
import com.taldarix.nightfront.skymap.ObservingPlan
import com.taldarix.nightfront.skymap.PlanEntry
import com.taldarix.nightfront.skymap.SkyObjectLookup
import com.taldarix.nightfront.skymap.GalleryStore
import com.taldarix.nightfront.skymap.ImageFileLoader
import com.taldarix.nightfront.skymap.Outcome
import com.taldarix.nightfront.skymap.PostRequest
import com.taldarix.nightfront.skymap.PostRowInput
import com.taldarix.nightfront.ui.BookingForm
import com.taldarix.nightfront.ui.ScreenState
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The sky map's engine, one for every window of the workspace: the discovery catalog it reads,
 * the night it shows, and the frame each window last asked it to show.
 */
class BandSwitchState(val catalog: () -> CatalogLoader) {
    /** The night the sky map shows, or real time. */
    internal val history = ObservingDate()

    /** The name index the map's object search reads; null until the main window built it. */
    val index: SkyObjectLookup? get() = indexState.value
    // Held apart from [index], whose own setter would clash with setIndex on the JVM.
    private val indexState = mutableStateOf<SkyObjectLookup?>(null)

    fun setIndex(lookup: SkyObjectLookup) {
        indexState.value = lookup
    }

    /** The discovery catalog's objects the map draws; empty until [load] read the catalog's cache. */
    var objects: List<CatalogObject> by mutableStateOf(emptyList())
        private set

    /** Reads the discovery catalog from its cache. */
    suspend fun load() {
        objects = withContext(Dispatchers.IO) { catalog().loadCachedCatalog()?.objects ?: emptyList() }
    }

    /** By window id, the frame request that waits for the sky map to be ready. */
    private val frameRequests = mutableStateMapOf<String, () -> Unit>()

    /** Queues [show] for [windowId], in place of that window's earlier request. */
    fun requestFrame(windowId: String, show: () -> Unit) {
        frameRequests[windowId] = show
    }

    /** How many windows have a frame request waiting; read so the map recomposes as they come. */
    val pendingFrames: Int get() = frameRequests.size

    /** Shows each waiting frame request once, in the order the windows asked; returns how many ran. */
    fun showRequested(): Int {
        val pending = frameRequests.values.toList()
        frameRequests.clear()
        pending.forEach { it() }
        return pending.size
    }

    /** True once [start] read the catalog, so the map can show frames. */
    var ready: Boolean by mutableStateOf(false)
        private set

    /** Why the map did not start, or null. */
    var status: String? by mutableStateOf(null)
        private set

    /** Starts the sky map: reads the discovery catalog; the map then shows the frames the windows queued. */
    suspend fun start() {
        status = null
        try {
            load()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            status = GalleryMessages.startFailureMessage(e)
            return
        }
        ready = true
    }

    /** Runs the gallery's reads and writes off the UI thread. */
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The map's catalog state: the objects' fits for a config's rig, and the catalog's filters. */
    internal val catalogs = SkyViewModel(work, catalog)

    /** The open gallery; null until one is opened. */
    var session: GallerySession? by mutableStateOf(null)
        private set

    /** The open gallery's images, drawn on the map as textured meshes; decoded on [decoder]. */
    internal var images: SkyImageCache? by mutableStateOf(null)
        private set
    private val decoder by lazy { DecodeExecutor() }

    /** The open gallery's plate solver (ASTAP, then astrometry.net when asked), and the names it resolves objects by. */
    internal var solver: PlateSolver? by mutableStateOf(null)
        private set
    internal val resolver: ObjectResolver by lazy { ObjectResolver.of(SimbadResolver.createResolver()) }

    /** True while a gallery is being opened. */
    var opening: Boolean by mutableStateOf(false)
        private set

    /**
     * Opens the gallery in [folder]: [OpenMode.CREATE] makes a new one there, [OpenMode.OPEN]
     * reads the one it holds. A folder that does not fit the mode is refused, and [status] says why.
     */
    fun openGallery(folder: Path, mode: OpenMode): Job {
        opening = true
        return work.launch {
            try {
                val index = folder.resolve("gallery.json")
                status = when {
                    mode == OpenMode.OPEN && !Files.isDirectory(folder) -> GalleryMessages.galleryMissingMessage(folder)
                    mode == OpenMode.OPEN && !Files.isRegularFile(index) -> GalleryMessages.noGalleryMessage(folder)
                    mode == OpenMode.CREATE && Files.exists(index) -> GalleryMessages.galleryExistsMessage(folder)
                    else -> null
                }
                if (status == null) {
                    if (mode == OpenMode.CREATE) Files.createDirectories(folder)
                    val store = GalleryStore(folder)
                    session = GallerySession(store, map)
                    images?.close()
                    images = SkyImageCache(store, imagery.config, decoder, PyramidZoomSource(), imagery::requestRedraw)
                    solver?.shutdown()
                    solver = PlateSolver(
                        store, DecodeExecutor("sky-solve"), AstapSolver(AppPreferencesStore.load().astapExePath),
                        { ViewRenderer.of { AppPreferencesStore.load().astrometryNet?.apiKey.orEmpty() } }, resolver,
                        onChanged = { id -> session?.index?.refresh(); images?.invalidate(id) },
                        // PixInsight's ImageSolver after ASTAP, one solver for the app.
                        pixInsight = SolverHolder.solver ?: SolverHolder.createSolver(AppVersion.version).also { SolverHolder.solver = it },
                    )
                }
            } catch (e: IOException) {
                status = e.message ?: e::class.simpleName
            } finally {
                opening = false
            }
        }
    }

    /** Why each image of the last [addImages] that was not added was refused; empty when all were. */
    var postMessages: List<String> by mutableStateOf(emptyList())
        private set

    fun clearPostMessages() {
        postMessages = emptyList()
    }

    /** Adds [images] to [session]'s gallery, each with its copy and thumbnail. */
    fun addImages(session: GallerySession, images: List<PostRequest>): Job = work.launch {
        val refused = images.mapNotNull { request ->
            when (val outcome = session.index.store.importPicture(request, ImageFileLoader(request.original)) {}) {
                is Outcome.OutcomeSuccess -> {
                    session.originals.archiveIfEnabled(outcome.value.id)
                    null
                }
                is Outcome.Failure -> "${request.title}: ${outcome.reason}"
            }
        }
        session.index.refresh()
        postMessages = refused
    }

    /** Forgets what the engine keeps for a window that was closed. */
    fun removeWindow(windowId: String) {
        frameRequests.remove(windowId)
    }

    /** The frame the map shows, and whether it was aimed at a catalog object. */
    internal var shownFrame: FrameSeed? by mutableStateOf(null)
        private set
    var shownIsObject: Boolean by mutableStateOf(false)
        private set

    /** The observing plan the gallery steps through and its selected entry; null when none. */
    var currentGallery: ObservingPlan? by mutableStateOf(null)
        private set
    var selectedEntry: PlanEntry? by mutableStateOf(null)
        private set

    /** The object picked on the shown frame, with its detail and marks. */
    val browser = SelectionModel()

    /** Shows [request]'s frame, in frame mode; the browser now belongs to its tab. */
    internal fun showPosition(request: FrameSeed, isObject: Boolean = false) {
        startFraming()
        shownFrame = request
        shownIsObject = isObject
        browser.show(request.tabId, request.subject)
    }

    fun setGalleryAndSelection(gallery: ObservingPlan, entry: PlanEntry?) {
        currentGallery = gallery
        selectedEntry = entry
    }

    /** Takes the discovery plan off the map. */
    fun clearGallery() {
        currentGallery = null
        selectedEntry = null
    }

    fun selectEntry(entry: PlanEntry) {
        selectedEntry = entry
    }

    /** Whether the gallery is session [sessionId]'s own plan: a plan is named by its session's id. */
    fun isCurrentEntry(sessionId: String): Boolean = currentGallery?.name == sessionId

    /** The map's view state: projection, layers, selection and whether it shows the map, the grid or a frame. */
    internal val map = FramingState()

    /** The map's survey imagery and NINA sky cache, made on the first draw; textures are looked up in the open gallery. */
    internal val imagery: SkyVectorLoader by lazy { SkyVectorLoader.create(512L shl 20) { id -> session?.index?.store?.filesFor(id) } }

    /** The night the map is drawn for. */
    internal val view: ObservingDate get() = history

    /** Turns the map to frame mode, where the frame pane frames a tab's target. */
    fun startFraming() {
        map.mode = ViewMode.FRAME
    }

    /** Frames [booking] of [tab] on the map: its frame is shown and the view centred on it. */
    internal fun frameOnMap(tab: ScreenState, booking: BookingForm) {
        val seed = FrameBuilder.buildFrame(tab, booking)
        startFraming()
        showPosition(seed)
        map.jumpTo(seed.pose.raDeg, seed.pose.decDeg, seed.aimFieldDeg ?: Double.NaN)
    }

    /** The gallery entry being edited, or null; while one is, the editor replaces the gallery map. */
    var editor: EntryEditor? by mutableStateOf(null)

    /** Opens the editor on entry [id] for [action], seeded with [seed] (null when the index has no such entry). */
    fun editEntry(id: String, action: String, seed: EditDetailsInput?) {
        editor = EntryEditor(id, action, seed)
    }

    /** The ids of the gallery entries the map marks out, such as the ones a search found. */
    var highlights: Set<String> by mutableStateOf(emptySet())

    /** The images waiting in the add dialog, with its defaults, notice and start folder; null when no dialog is up. */
    internal var pendingImages: List<PostRowSeed>? by mutableStateOf(null)
    var pendingDefaults: PostRowInput? by mutableStateOf(null)
    var pendingLabel: String? by mutableStateOf(null)
    var pendingFolder: Path? by mutableStateOf(null)

    /** True while the add dialog is up with its images. */
    fun isSeeded(): Boolean = pendingImages != null

    /** Puts the add dialog up with what [lookup] finds, worked out off the UI thread: its images, defaults, notice and folder. */
    internal fun setPendingFrame(lookup: () -> PostLookupOutcome): Job = work.launch {
        val found = lookup()
        pendingDefaults = found.template
        pendingLabel = found.notice
        pendingFolder = found.folder
        pendingImages = found.seeds
    }
}
