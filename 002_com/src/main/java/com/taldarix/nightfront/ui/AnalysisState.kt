package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.CriteriaConfig
import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.SessionConfig
import com.taldarix.nightfront.app.SessionConfigFeatures
import com.taldarix.nightfront.app.SiteConfig
import com.taldarix.nightfront.app.SeasonalPlanFile
import com.taldarix.nightfront.app.SeasonalPlanStore
import com.taldarix.nightfront.app.SiteEntryConfig
import com.taldarix.nightfront.app.SessionReconciler
import com.taldarix.nightfront.ui.components.linkSite
import com.taldarix.nightfront.app.TransitDarkSetConfig
import com.taldarix.nightfront.app.JplHorizons
import com.taldarix.nightfront.app.JplSbdbClient
import com.taldarix.nightfront.app.MotionConfig
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.app.randomId
import com.taldarix.nightfront.app.PlanetDesignations
import com.taldarix.nightfront.app.TransitReservationPlanner
import com.taldarix.nightfront.app.buildCriteria
import com.taldarix.nightfront.app.MoonProfileResolver
import com.taldarix.nightfront.app.buildSession
import com.taldarix.nightfront.app.openTarget
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.planning.NightWindow
import com.taldarix.nightfront.planning.RecommenderContext
import com.taldarix.nightfront.planning.TargetRole
import java.util.IdentityHashMap
import com.taldarix.nightfront.transit.TransitFilters
import com.taldarix.nightfront.transit.TransitPredictor
import com.taldarix.nightfront.transit.TransitSchedule
import com.taldarix.nightfront.astro.NightWindows
import com.taldarix.nightfront.catalog.CatalogRepository
import com.taldarix.nightfront.catalog.SimbadResolver
import com.taldarix.nightfront.forecast.CachedForecastSource
import com.taldarix.nightfront.climate.SiteClimateProfile
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.app.MosaicPlanner
import com.taldarix.nightfront.app.Planner
import com.taldarix.nightfront.app.TailOffsetConfig
import com.taldarix.nightfront.app.TailOffsetRules
import com.taldarix.nightfront.astro.Angles
import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.StellarMotion
import com.taldarix.nightfront.discovery.CheckResult
import com.taldarix.nightfront.astro.SkyPoint
import com.taldarix.nightfront.astro.angularSeparation
import com.taldarix.nightfront.model.formatPanelLabel
import com.taldarix.nightfront.ui.sky.UiMessages
import com.taldarix.nightfront.forecast.ForecastHistory
import com.taldarix.nightfront.forecast.ForecastProvider
import com.taldarix.nightfront.forecast.ForecastSlot
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.ImagingOptics
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TargetCategory
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.resolveZoneId
import com.taldarix.nightfront.mosaic.ProcessingState
import com.taldarix.nightfront.app.ReplicationSettings
import com.taldarix.nightfront.model.seasonal.SeasonalHorizon
import com.taldarix.nightfront.planning.allocation.GaResult
import com.taldarix.nightfront.planning.allocation.SeasonalGaRunner
import com.taldarix.nightfront.scheduler.SearchEffort
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.scheduler.GaSolveResult
import com.taldarix.nightfront.scheduler.SessionPlanner
import com.taldarix.nightfront.scheduling.GaBudget
import com.taldarix.nightfront.model.FilterPreferenceRule
import com.taldarix.nightfront.astro.MoonPosition
import com.taldarix.nightfront.model.DispatchScoringConfig
import com.taldarix.nightfront.scheduler.FeasibilityCalculator
import com.taldarix.nightfront.scheduler.FeasibilityReport
import java.io.File
import java.io.IOException
import java.time.LocalDate
import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.astro.TwilightCalculator
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.cos
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One open imaging-system config: the session file's content, the file it is saved to, and what
 * the main window derives from it (the forecast hours, the resolved targets, tonight's dark
 * window, the processing folders). Compose state, so the window follows every change.
 */
class AnalysisState(private val scopeOverride: CoroutineScope) {


    /** The config as it would be written to its file. */
    var session by mutableStateOf(SessionConfig(location = LocationConfig(0.0, 0.0), nightDate = LocalDate.now().toString(), targets = emptyList()))
        private set

    /** Bumped on every change of [session], so effects keyed on it run again. */
    var revision by mutableStateOf(0)
        private set
    /** The revision a discovery search is ranked at: [revision]. */
    val inputRevision: Int get() = revision

    /** The file this config was read from or saved to; null until it has one. */
    var file by mutableStateOf<File?>(null)
        private set
    val currentFile: File? get() = file

    /** The file as the analysis asks for it: its logs and sample store sit beside it. */
    fun currentPath(): File? = file

    /** The imaging system's id, the key of its per-system settings; null until one is minted. */
    fun systemId(): String? = session.imagingSystemId

    /** The imaging system's name, which is also the tab's label. */
    var name: String
        get() = session.imagingSystemName
        set(value) = edit { it.copy(imagingSystemName = value) }

    val siteLatitude: Double get() = session.location.latitude
    val siteLongitude: Double get() = session.location.longitude
    val location: Location
        get() = session.location.let { Location(it.latitude, it.longitude, it.elevationMeters, it.timezoneId) }
    val targets: List<TargetConfig> get() = session.targets

    /** The night the config plans; today when its date cannot be read. */
    val nightDate: LocalDate get() = runCatching { LocalDate.parse(session.nightDate) }.getOrElse { LocalDate.now() }
    val timeZone: ZoneId get() = resolveZoneId(location)
    val siteName: String get() = session.location.siteName
    val linkedSiteId: String? get() = session.linkedSiteId
    val linkedSiteName: String get() = session.linkedSiteName

    /** Links the config to the saved [site] and copies the site's values in. */
    fun linkTo(site: SiteConfig) = edit { linkSite(it, site) }

    /** Links the config to [site], which was just saved from its values. */
    fun addSite(site: SiteConfig) = edit { it.copy(linkedSiteId = site.id, linkedSiteName = site.siteName) }

    /** The id of the config's site that the tab plans for and the Site screen edits; null for the home site. */
    var viewedSiteId by mutableStateOf<String?>(null)

    /** The listed site the Site screen edits: the viewed one, else home; null when neither is listed. */
    val siteConfig: SiteEntryConfig? get() = SessionReconciler.pickHomeSite(session.sites, viewedSiteId ?: session.homeSiteId)

    /** Applies [change] to the config and [site] to the viewed site's entry, in one edit. */
    fun editSite(change: (SessionConfig) -> SessionConfig, site: (SiteEntryConfig) -> SiteEntryConfig) {
        val id = siteConfig?.id
        edit { c -> change(c).let { n -> n.copy(sites = n.sites?.map { if (it.id != null && it.id == id) site(it) else it }) } }
    }

    /** Plans for the listed site [id]: its entry is laid over the config; the message says when no site has it. */
    fun switchSite(id: String): String? {
        val site = session.sites?.firstOrNull { it.id == id } ?: return SiteMessages.missingSiteMessage(id)
        viewedSiteId = id
        edit { SessionReconciler.applySiteEntry(it, site) }
        file?.let { seasonal.openSaved(it) }
        return null
    }

    /**
     * Adds [site] from the library (null: a new site at the viewed site's values) to the config's
     * sites and plans for it; a config without a list first lists its own site, as home.
     */
    fun applySavedConfig(site: SiteConfig?) {
        val here = siteConfig?.location ?: session.location
        val entry = SiteEntryConfig(
            id = randomId(),
            name = site?.siteName ?: "New site",
            location = site?.let { LocationConfig(it.latitude, it.longitude, it.elevationMeters, it.timezoneId, it.siteName, it.climateProfile) } ?: here,
            minAltitudeDeg = siteConfig?.minAltitudeDeg ?: session.criteria.minAltitudeDeg,
            linkedSiteId = site?.id,
            linkedSiteName = site?.siteName,
        )
        edit { c ->
            val own = SiteEntryConfig(randomId(), c.location.siteName, c.location, c.criteria.horizon, c.criteria.minAltitudeDeg, c.linkedSiteId, c.linkedSiteName, c.forecastProviderId)
            val sites = c.sites?.takeIf { it.isNotEmpty() }
            c.copy(sites = (sites ?: listOf(own)) + entry, homeSiteId = if (sites == null) own.id else c.homeSiteId)
        }
        switchSite(entry.id!!)
    }

    /** Takes the site [id] off the config's list; the home site stays, and the message says why. */
    fun removeSite(id: String): String? {
        if (id == session.homeSiteId) return "Home can't be removed; make another site home first."
        if (id == viewedSiteId) viewedSiteId = null
        edit { c -> c.copy(sites = c.sites?.filter { it.id != id }) }
        return null
    }

    /** Stops following the linked site; the values stay. */
    fun unlink() = edit { it.copy(linkedSiteId = null, linkedSiteName = "") }

    /** The config's location as a library site under [id]; a new id when null. */
    fun buildSiteConfig(id: String? = linkedSiteId): SiteConfig {
        val location = session.location
        return SiteConfig(
            id = id ?: randomId(),
            siteName = location.siteName,
            latitude = location.latitude,
            longitude = location.longitude,
            elevationMeters = location.elevationMeters,
            timezoneId = location.timezoneId,
            apiKey = session.astrosphericApiKey,
            climateProfile = location.climateProfile,
        )
    }

    /** Whether the values differ from what [linkTo] of [site] would give (a site without key or climate keeps the config's). */
    fun isDivergedFrom(site: SiteConfig): Boolean {
        val mine = buildSiteConfig(site.id)
        return mine != site.copy(apiKey = site.apiKey ?: mine.apiKey, climateProfile = site.climateProfile ?: mine.climateProfile)
    }
    val twilight: TwilightType get() = session.criteria.twilightType
    val horizon: HorizonProfile? get() = session.criteria.horizon
    val optics: ImagingOptics? get() = session.optics?.toModel()
    val minAltitudeDeg: Double get() = session.criteria.minAltitudeDeg

    /** The rig's field for framing: the optics, null until they are complete. */
    val fieldOfView: ImagingOptics? get() = optics

    /** The site's monthly clear-sky profile as fetched on the Site page; null until fetched. */
    val siteClimate: SiteClimateProfile?
        get() = session.location.let { loc ->
            loc.climateProfile?.let { SiteClimateProfile(loc.latitude, loc.longitude, it.monthlyClearFraction, it.source, it.fetchedAtEpochSec, it.userOverrides) }
        }

    /** Rankings weigh the site's climate once it has been fetched. */
    val useSiteClimate: Boolean get() = siteClimate != null

    /** The dark set the transits are calibrated with, and the binning the transits shoot at. */
    var darkSetConfig: TransitDarkSetConfig?
        get() = session.transitDarkSet
        set(value) = edit { it.copy(transitDarkSet = value) }
    val transitBinning: Int? get() = session.transitBinning

    /** False once the window's scope is cancelled (the tab was closed). */
    val isActive: Boolean get() = scopeOverride.isActive

    /** Set while the optimizer runs for this config; the tab cannot be closed meanwhile. */
    var optimizerRunning by mutableStateOf(false)

    /** Hours of forecast kept; slots further ahead are dropped. */
    var forecastHorizon by mutableStateOf(72)
    var forecastHours by mutableStateOf<List<ForecastSlot>>(emptyList())
        private set
    var forecastError by mutableStateOf<String?>(null)
        private set

    /** By target name, the objects found by name or coordinates; and the names no catalog knows. */
    var resolvedTargets by mutableStateOf<Map<String, DeepSkyObject>>(emptyMap())
        private set
    var unresolvedTargets by mutableStateOf<List<String>>(emptyList())
        private set

    /** Tonight's dark window (epoch seconds) at the site; null while not worked out. */
    var darkWindow by mutableStateOf<LongRange?>(null)
        private set

    val processing = ProcessingState()
    /** The processing projects the Processing screen last scanned for this config. */
    val catalog = ProjectCatalog(this)
    val imaging = ImagingFile()

    /** The optimizer's settings in the config. */
    val generationCount: Int get() = session.gaGenerations
    val populationSize: Int get() = session.gaPopulationSize
    val mutationRate: Double get() = session.gaMutationProbability
    val crossoverRate: Double get() = session.gaCrossoverProbability

    /** The nightly setup's settings in the config, as its screen edits them. */
    val planNights: Int get() = session.planNights ?: 1
    fun updatePlanNights(nights: Int) = edit { it.copy(planNights = nights) }
    fun applyGaBudget(budget: GaBudget) = edit { it.copy(gaPopulationSize = budget.population, gaGenerations = budget.generations) }
    fun updateTwilightType(type: TwilightType) = editCriteria { it.copy(twilightType = type) }
    val balanceMosaicPanels: Boolean get() = session.criteria.balanceMosaicPanels ?: false
    fun updateBalanceMosaicPanels(on: Boolean) = editCriteria { it.copy(balanceMosaicPanels = on) }
    /** How far (hours) a mosaic panel may get ahead of a sibling before it hands the mount on. */
    val ratio: Float get() = (session.criteria.mosaicPanelHandoffHours ?: 1.0).toFloat()
    fun updateRatio(hours: Float) = editCriteria { it.copy(mosaicPanelHandoffHours = hours.toDouble()) }
    val globalWeight: Float get() = session.criteria.utilizationGlobalWeight.toFloat()
    fun updateGlobalWeight(weight: Float) = editCriteria { it.copy(utilizationGlobalWeight = weight.toDouble()) }
    val completionPriority: Float get() = session.criteria.completionInfluenceWeight.toFloat()
    fun updateCompletionPriority(weight: Float) = editCriteria { it.copy(completionInfluenceWeight = weight.toDouble()) }
    val filterPreferenceRules: List<FilterPreferenceRule> get() = session.criteria.filterPreferenceRules
    /** The moon's illuminated fraction at the start of tonight's dark window (now while it is not worked out). */
    val moonIllumination: Double
        get() = MoonPosition.illuminatedFraction(darkWindow?.first ?: (System.currentTimeMillis() / 1000))

    fun updateMutationRate(p: Float) = edit { it.copy(gaMutationProbability = p.toDouble()) }
    fun updateCrossoverRate(p: Float) = edit { it.copy(gaCrossoverProbability = p.toDouble()) }
    /** Switches the filter [name] off for planning: the next ▶ GA plans without it. */
    fun switchFilterOff(name: String) = edit { it.copy(unavailableFilters = (it.unavailableFilters.orEmpty() + name).distinct()) }
    fun updateFilterPreferenceRules(rules: List<FilterPreferenceRule>) = editCriteria { it.copy(filterPreferenceRules = rules) }
    fun updateFilterPreferenceRule(index: Int, rule: FilterPreferenceRule) =
        updateFilterPreferenceRules(filterPreferenceRules.mapIndexed { i, r -> if (i == index) rule else r })

    /** True once the config has a site (the new config's 0°, 0° is none). */
    val isConfigured: Boolean get() = session.location.latitude != 0.0 || session.location.longitude != 0.0
    /** True when the config has a target the nightly planner takes: enabled, active and not completed. */
    val canSchedule: Boolean get() = targets.any { it.enabled && it.category == TargetCategory.ACTIVE && it.completedAtUtc == null }

    /** The ▶ Dispatch (Target Scheduler) scoring override; null while its defaults apply. */
    fun getScoringConfig(): DispatchScoringConfig? = session.dispatchScoring
    fun getRuleWeight(ruleId: String, default: Int): Int = (session.dispatchScoring ?: DispatchScoringConfig.DEFAULT).weightOf(ruleId, default)
    fun updateScoringConfig(transform: (DispatchScoringConfig) -> DispatchScoringConfig) =
        edit { it.copy(dispatchScoring = transform(it.dispatchScoring ?: DispatchScoringConfig.DEFAULT)) }
    fun resetScoringConfig() = edit { it.copy(dispatchScoring = null) }

    /** Tonight's plan of this config, run by the optimizer from the Schedule page. */
    val nightly = NightPlanState(this, scopeOverride)

    /** The seasonal plan of this config, run from the Schedule page. */
    val seasonal = SeasonalPlanState(this, scopeOverride)

    /** The seasonal plan saved beside [file] for [siteId], chosen among [sites]: one not listed, or home, has the plain plan file. */
    fun chooseSitePlan(file: File, sites: List<SiteEntryConfig>, siteId: String?, session: SeasonalPlanStore.StoreSession): SeasonalPlanFile? =
        session.load(file, sites.firstOrNull { it.id == siteId && it.id != this.session.homeSiteId }?.id)

    /** The plan variants of tonight's plan, edited on the Schedule page's Editor. */
    val editor = PlanEditorState(this)

    /** The plans saved beside the config's file open with the nightly plan, once ▶ GA gave a night. */
    val hasName: Boolean get() = file != null
    val nameEnabled: Boolean get() = nightly.loaded != null
    val nameText: String? get() = file?.path
    fun applyName(path: String?) = editor.openSaved(path?.let(::File))

    /** Replaces the config with [transform]'s result. */
    fun edit(transform: (SessionConfig) -> SessionConfig) {
        session = transform(session)
        revision++
    }

    fun applySession(config: SessionConfig) = edit { config }

    /** Binds this config to [f], whose content [bytes] were already decoded by [applySession]. */
    fun loadFromBytes(f: File, bytes: ByteArray) {
        file = f
        imaging.loadedText = String(bytes)
        seasonal.openSaved(f)
    }

    /** Writes the config to [target] (its own file by default) and binds it there; returns the error, or null. */
    fun save(target: File? = file): String? {
        val destination = target ?: return "Choose a file to save to"
        return try {
            val text = solver.encodeToString(SessionConfig.serializer(), session)
            destination.writeText(text)
            file = destination
            imaging.loadedText = text
            editor.save(destination)
            null
        } catch (e: Exception) {
            e.message ?: e::class.simpleName
        }
    }

    /**
     * Writes the config to [target] in this config's scope and hands the outcome to [onResult]: a
     * [FileException] when the file there declares features of a newer NightFront, a
     * [FileChangedException] when it is this config's file and something else wrote it since it
     * was loaded or saved (unless [overwriteChanged]).
     */
    fun save(target: File, overwriteChanged: Boolean = false, onResult: (Result<Unit>) -> Unit): Job = scopeOverride.launch {
        val outcome = runCatching {
            val onDisk = withContext(Dispatchers.IO) { if (target.exists()) target.readText() else null }
            if (onDisk != null) {
                val root = runCatching { solver.parseToJsonElement(onDisk) as? JsonObject }.getOrNull()
                val newer = SessionConfigFeatures.excludeKeys(SessionConfigFeatures.extractSchemaFeatures(root))
                if (newer.isNotEmpty()) throw FileException(target, SessionConfigFeatures.describeRejection(newer, target.name))
                val loaded = imaging.loadedText
                if (!overwriteChanged && target == file && loaded != null &&
                    FileChangedCheck(target, Sha256Hex.sha256Hex(loaded.toByteArray()))()
                ) {
                    throw FileChangedException(target)
                }
            }
            save(target)?.let { throw IOException(it) }
            Unit
        }
        onResult(outcome)
    }

    /** Yes when the config holds edits its file does not; Unknown when the saved text cannot be read back. */
    fun unsavedChanges(): TriState {
        val saved = imaging.loadedText ?: return if (revision > 0) TriState.Yes else TriState.No
        return runCatching { solver.decodeFromString(SessionConfig.serializer(), saved) }
            .fold({ if (it == session) TriState.No else TriState.Yes }, { TriState.Unknown })
    }

    /** Why this config cannot be saved: it declares features of a newer NightFront; null when it can. */
    fun configError(): String? {
        val newer = SessionConfigFeatures.excludeKeys(session.schemaFeatures)
        return if (newer.isEmpty()) null else SessionConfigFeatures.describeNewerFeatures(newer)
    }

    /** True while a solve, the target resolution or a forecast load runs on this config. */
    val isBusy: Boolean get() = optimizerRunning || isResolving || forecastLoading

    /** Reloading would pull the config from under running work, so it waits until none runs. */
    fun canReload(): Boolean = !isBusy

    /**
     * Reads [f] into this config and binds it there, minting the ids the file lacks (the imaging
     * system's, each target's); returns the error, or null.
     */
    fun loadFile(f: File): String? = try {
        val bytes = f.readBytes()
        val config = solver.decodeFromString(SessionConfig.serializer(), String(bytes))
        applySession(
            config.copy(
                imagingSystemId = config.imagingSystemId ?: randomId(),
                targets = config.targets.map { if (it.targetId == null) it.copy(targetId = randomId()) else it },
            ),
        )
        loadFromBytes(f, bytes)
        null
    } catch (e: Exception) {
        e.message ?: e::class.simpleName
    }

    /**
     * Writes the config to [f]; with [move] the config is bound there (as Save As does), else [f]
     * gets a copy and the config stays on its own file. Returns the error, or null.
     */
    fun saveTo(f: File, move: Boolean = false): String? {
        if (move) return save(f)
        return try {
            f.writeText(solver.encodeToString(SessionConfig.serializer(), session))
            null
        } catch (e: Exception) {
            e.message ?: e::class.simpleName
        }
    }

    /** True while [attachForecast] loads the forecast. */
    var forecastLoading by mutableStateOf(false)
        private set

    /** Loads the forecast from [source] in this config's scope. */
    fun attachForecast(source: ForecastProvider): Job = scopeOverride.launch {
        forecastLoading = true
        try {
            applyForecast(source)
        } finally {
            forecastLoading = false
        }
    }

    fun forecastSlots(): List<ForecastSlot> = forecastHours

    /** Why the forecast did not load, or null. */
    fun loadError(): String? = forecastError

    /** The targets [resolvedTargets] and [unresolvedTargets] were worked out for; null before any resolution. */
    private var resolvedFor: List<TargetConfig>? = null

    /** True once the current targets are resolved and no resolution runs. */
    fun targetsResolved(): Boolean = !isResolving && resolvedFor == targets

    /** The night the forecast source is built for: the config's night. */
    fun sourceClient(): LocalDate = nightDate

    /** The imaging system's id, which [loadFile] mints for a config without one. */
    fun extraBooking(): String? = session.imagingSystemId

    /** The resolved targets as entries of the target list, each under its target id (a new one where it has none), with its motion, tail offset and list (Active or Planned). */
    fun bookings(): List<BookingForm> = targets.mapNotNull { t ->
        val name = t.name ?: t.simbadId ?: "Manual Target"
        resolvedTargets[name]?.let { obj -> t.targetId?.let { BookingForm(obj, name, it) } ?: BookingForm(obj, name) }
            ?.also { it.motion = t.motion; it.tailOffset = t.tailOffset; it.checkOut = t.mosaicName; it.rate = t.rotationAngleDeg; it.status = t.category }
    }

    /** Moves the target behind [form] (matched by target id) to the Active list: the recommender's Move. */
    fun moveTarget(form: BookingForm) {
        val resolved = resolvedFor == targets
        edit { c -> c.copy(targets = c.targets.map { if (it.targetId == form.contact) it.copy(category = TargetCategory.ACTIVE) else it }) }
        // Only the category changed, so resolved targets stay resolved and the recommender can run at once.
        if (resolved) resolvedFor = targets
    }

    /** The recommender of the Targets page's Recommender tab. */
    val planner: AnalysisController2 by lazy { AnalysisController2(this, scopeOverride) }

    /**
     * The recommender's inputs, forecast-free: the config's enabled, unfinished and resolved targets with what is left
     * of their demand (the Active ones cover the nights, the Planned ones are the candidates), over [horizonNights]
     * nights from the config's night, of which the first [gapNights] judge the gaps.
     */
    fun buildContext(gapNights: Int, horizonNights: Int): RecommenderContext {
        val climate = siteClimate ?: error("Fetch the site's climate on the Site page first.")
        val site = buildSession(session, null, null)
        val criteria = checkNotNull(site.optimizationCriteria)
        val moonProfiles = MoonProfileResolver.resolveProfiles(session.moonProfiles, site.siteId) { }
        val roles = IdentityHashMap<Target, TargetRole>()
        val open = targets.filter { it.enabled && it.completedAtUtc == null }.mapNotNull { t ->
            val dso = resolvedTargets[t.name ?: t.simbadId ?: "Manual Target"] ?: return@mapNotNull null
            // Each filter's demand is what is left of it, with no subframe counts: the planner's time bins stay the
            // criteria's (a counted run would widen them) and NightCoverage takes nothing off it again.
            val planned = openTarget(session, t, dso, moonProfiles)
            planned.copy(filters = planned.filters.map { f ->
                FilterPlan(f.filter, f.desiredIntegrationSeconds, f.exposureSeconds, f.gain, f.offset, f.ditherFrequency).apply { moonAvoidance = f.moonAvoidance }
            }).takeIf { o -> o.filters.sumOf { it.desiredIntegrationSeconds } > 0 }
                ?.also { roles[it] = if (t.category == TargetCategory.ACTIVE) TargetRole.COVERING else TargetRole.CANDIDATE }
        }
        val nights = (0 until horizonNights).map { d ->
            val date = nightDate.plusDays(d.toLong())
            NightWindow(date, NightWindows.nightWindow(date, site.location, criteria.twilightType).takeIf { it.last > it.first })
        }
        val imaging = ImagingSession(nightDate, site.location, open, criteria, emptyList(), nights.mapNotNull { it.darkRange },
            session.targetPriorityOrder ?: emptyList(), session.dispatchScoring)
        return RecommenderContext(imaging, roles, nights, open, climate, false, seasonal.utilizationFraction.toDouble(),
            emptyList(), emptyMap(), gapNights.coerceIn(1, horizonNights), emptyMap())
    }

    /** The key of what a recommender run was made from: its nights, site, criteria, climate and targets with their roles. */
    fun renderPlan(context: RecommenderContext, gapNights: Int, horizonNights: Int): String = buildString {
        appendLine("$gapNights/$horizonNights ${context.nights.firstOrNull()?.date} ${context.session.location} ${context.session.criteria}")
        appendLine("${context.siteClimate} ${context.gapWeight} ${context.session.targetPriorityOrder}")
        for (t in context.session.targets) appendLine("${context.roleOf(t)} $t ${t.filters.map { it.moonAvoidance }}")
    }

    /** A target's key on the Targets page and in the planners' priority order: its mosaic's id, else its name. */
    fun targetKey(t: TargetConfig): String = t.mosaicId ?: t.name ?: t.simbadId ?: "Manual Target"

    /** The Targets page's cards by key: Active before Planned, each in the priority order the planners read, then config order. */
    val targetOrder: List<String>
        get() {
            val rank = session.targetPriorityOrder.orEmpty()
            return targets.sortedWith(compareBy({ it.category }, { rank.indexOf(targetKey(it)).let { i -> if (i < 0) Int.MAX_VALUE else i } }))
                .map(::targetKey).distinct()
        }

    /** Moves the card under [key] to [index] of [targetOrder], and keeps that order as the planners' priority order. */
    fun placeTarget(key: String, index: Int) {
        val order = targetOrder.toMutableList()
        if (!order.remove(key)) return
        order.add(index.coerceIn(0, order.size), key)
        edit { it.copy(targetPriorityOrder = order) }
    }

    /** The reservations held for [target] by its target id. */
    fun reservationsFor(target: TargetConfig): List<ReservationConfig> =
        reservations.orEmpty().filter { target.targetId != null && it.targetId == target.targetId }

    /** A new visit for [target] on the config's night, its rows from the target's exposure plan; null without a target id. */
    fun draftFor(target: TargetConfig): VisitDraft? =
        target.targetId?.let { VisitDraft(null, it, nightDate, rows = hostVisitRows(it)) }

    /** The exposure plan of the target with id [hostId], as visit rows. */
    fun hostVisitRows(hostId: String): List<VisitRowDraft> =
        targets.firstOrNull { it.targetId == hostId }?.filters.orEmpty().map {
            VisitRowDraft.fromRecord(ExposurePlan(it.type, exposureSeconds = it.exposureSeconds, gain = it.gain, offset = it.offset,
                ditherFrequency = it.ditherFrequency, readoutMode = it.readoutMode, perCycle = it.perCycle))
        }

    /** Keeps [visit] as a reservation of kind visit, in place of the one it edits; gives why it can't, or null. */
    fun reserveVisit(visit: VisitDraft): String? {
        val window = NightWindows.nightWindow(visit.date, location, twilight).takeIf { it.last > it.first }
        val others = reservations.orEmpty().mapNotNull { r ->
            val start = ReservationPlanner.parseEpochSeconds(r.windowStartUtc) ?: return@mapNotNull null
            val end = ReservationPlanner.parseEpochSeconds(r.windowEndUtc) ?: return@mapNotNull null
            PlanetWindow(r.id, targets.firstOrNull { it.targetId == r.targetId }?.name ?: r.planetName.orEmpty(), start, end, null)
        }
        val ids = targets.mapNotNull { it.targetId }.toSet()
        val moving = targets.filter { it.motion != null }.mapNotNull { it.targetId }.toSet()
        val registry = session.filterDefinitions.map { it.name }.toSet().takeIf { it.isNotEmpty() }
        val span = when (val m = VisitPlanner.validateVisit(visit, window, timeZone, ids, moving, others, registry)) {
            is SessionMarker.NoteMarker -> return m.target.message
            is SessionMarker.TimeSpanMarker -> m
        }
        val reservation = ReservationConfig(
            id = visit.draftId ?: randomId(), kind = "visit", targetId = visit.hostTargetId,
            windowStartUtc = ReservationPlanner.formatInstant(span.startEpochSec), windowEndUtc = ReservationPlanner.formatInstant(span.endEpochSec),
            maxAirmass = VisitPlanner.parseAirmass(visit.maxAirmassText), note = visit.note.ifBlank { null }, exposures = VisitPlanner.toExposureConfigs(visit),
        )
        edit { c -> c.copy(reservations = c.reservations.orEmpty().filterNot { it.id == reservation.id } + reservation) }
        return null
    }

    /** Names of the targets of [category] not yet completed. */
    private fun namesIn(category: TargetCategory): List<String> =
        targets.filter { it.category == category && it.completedAtUtc == null }.map { it.name ?: it.simbadId ?: "Manual Target" }
    val activeNames: List<String> get() = namesIn(TargetCategory.ACTIVE)
    val plannedNames: List<String> get() = namesIn(TargetCategory.PLANNED)

    /** The entries of [bookings] named in [names]. */
    fun activeBookings(names: List<String>): List<BookingForm> = bookings().filter { it.name in names }
    fun plannedBookings(names: List<String>): List<BookingForm> = activeBookings(names)

    /** The entries of [bookings] whose target is completed. */
    val completedBookings: List<BookingForm>
        get() = bookings().filter { b -> targets.any { it.targetId == b.contact && it.completedAtUtc != null } }

    /**
     * Resolves the targets without a lookup service: each by its stored coordinates, its catalog
     * and number read from its name by [idPattern] when it holds none; a target without
     * coordinates stays unresolved.
     */
    fun useCatalog(idPattern: Regex) {
        val found = mutableMapOf<String, DeepSkyObject>()
        val missing = mutableListOf<String>()
        for (target in targets) {
            val name = target.name ?: target.simbadId ?: "Manual Target"
            val ra = target.raDeg
            val dec = target.decDeg
            if (ra == null || dec == null) {
                missing += name
                continue
            }
            val id = idPattern.find(name.trim())?.groupValues
            found[name] = DeepSkyObject(
                target.catalog ?: id?.get(1) ?: "USER", target.id ?: id?.get(2)?.toIntOrNull() ?: 0, name, ra, dec,
                target.objectType ?: "", target.magnitude, target.sizeArcmin, target.simbadId,
            )
        }
        resolvedTargets = found
        unresolvedTargets = missing
        resolvedFor = targets
    }

    /** Reads [file] again, discarding this config's unsaved edits; returns the error, or null. */
    fun reloadFromDisk(): String? {
        val f = file ?: return "This config has no file yet"
        return try {
            val text = f.readText()
            applySession(solver.decodeFromString(SessionConfig.serializer(), text))
            imaging.loadedText = text
            null
        } catch (e: Exception) {
            e.message ?: e::class.simpleName
        }
    }

    /** The reservations that something else added, edited or deleted in [f] since this config loaded or saved it. */
    fun diskChanges(f: File): ReservationOverwriteImpact {
        fun byId(text: String?): Map<String, JsonElement> =
            (runCatching { (solver.parseToJsonElement(text!!) as JsonObject)["reservations"] as JsonArray }.getOrNull() ?: JsonArray(emptyList()))
                .mapNotNull { e -> ((e as? JsonObject)?.get("id") as? JsonPrimitive)?.content?.let { it to e } }
                .toMap()
        val before = byId(imaging.loadedText)
        val after = byId(runCatching { f.readText() }.getOrNull())
        return ReservationOverwriteImpact(
            added = (after.keys - before.keys).size,
            edited = after.count { (id, entry) -> before[id].let { it != null && it != entry } },
            deleted = (before.keys - after.keys).size,
        )
    }

    /** The name of the site the config in [f] is planned at: its home site, else its linked site. */
    fun siteOf(f: File): String {
        val config = runCatching { solver.decodeFromString(SessionConfig.serializer(), f.readText()) }.getOrNull() ?: session
        return config.sites?.firstOrNull { it.id != null && it.id == config.homeSiteId }?.name ?: config.linkedSiteName
    }

    /** Fetches the forecast for the site from [source], keeping [forecastHorizon] hours; [refresh] skips a cached copy. */
    suspend fun applyForecast(source: ForecastProvider, refresh: Boolean = false) {
        try {
            val until = System.currentTimeMillis() / 1000 + forecastHorizon * 3600L
            val slots = if (refresh && source is CachedForecastSource) source.fetchForecastWithRefresh(location, true) else source.fetchSlots(location)
            forecastHours = slots.filter { it.epochSec < until }
            forecastError = null
        } catch (e: Exception) {
            forecastError = e.message ?: "Forecast failed"
        }
    }

    /** True while [resolveTargets] runs. */
    var isResolving by mutableStateOf(false)
        private set

    /**
     * Finds each target in [repo], in this config's scope: a comet or asteroid at its place at the
     * start of the config's night, else by its stored coordinates, else by its SIMBAD id or name. The result replaces [resolvedTargets] and [unresolvedTargets].
     */
    fun resolveTargets(repo: CatalogRepository): Job = scopeOverride.launch {
        isResolving = true
        try {
            resolveAll(repo)
        } finally {
            isResolving = false
        }
    }

    private suspend fun resolveAll(repo: CatalogRepository) {
        val found = mutableMapOf<String, DeepSkyObject>()
        val missing = mutableListOf<String>()
        for (target in targets) {
            val name = target.name ?: target.simbadId ?: "Manual Target"
            val ra = target.raDeg
            val dec = target.decDeg
            val motion = target.motion
            val obj = if (motion != null) {
                Planner.buildOrbit(motion, location).first?.let {
                    Planner.describeTarget(name, null, null, target.objectType, target.magnitude, target.sizeArcmin, motion, it, Planner.nightStartEpoch(nightDate, location, twilight))
                }
            } else if (ra != null && dec != null) {
                DeepSkyObject(target.catalog ?: "USER", target.id ?: 0, name, ra, dec, target.objectType ?: "", target.magnitude, target.sizeArcmin, target.simbadId)
            } else {
                runCatching { repo.resolve(target.simbadId ?: name) }.getOrNull()
            }
            if (obj != null) found[name] = obj else missing += name
        }
        resolvedTargets = found
        unresolvedTargets = missing
        resolvedFor = targets
    }

    /** The object lookup's name field, the object it found and why it found none. */
    var query by mutableStateOf("")
        private set
    private var lookupRunning by mutableStateOf(false)
    val resolving: Boolean get() = lookupRunning
    var resolved by mutableStateOf<DeepSkyObject?>(null)
        private set
    var resolveMessage by mutableStateOf<String?>(null)
        private set

    fun updateQuery(text: String) {
        query = text
    }

    /** Looks the lookup's [query] up through [repo] in this config's scope; a lookup already running is left to finish. */
    fun search(repo: SimbadResolver) {
        val name = query.trim()
        if (lookupRunning || name.isEmpty()) return
        lookupRunning = true
        resolveMessage = null
        scopeOverride.launch {
            try {
                resolved = repo.resolve(name)
                if (resolved == null) resolveMessage = "No object named \"$name\""
            } catch (e: Exception) {
                resolved = null
                resolveMessage = e.message ?: "Lookup failed"
            } finally {
                lookupRunning = false
            }
        }
    }

    /** Adds [obj] to the config as an Active target. */
    fun addActiveTarget(obj: DeepSkyObject) = edit { config ->
        config.copy(
            targets = config.targets + TargetConfig(
                name = obj.simbadMainId ?: obj.displayName(), simbadId = obj.simbadMainId, raDeg = obj.raDeg, decDeg = obj.decDeg,
                objectType = obj.type, magnitude = obj.magnitude, sizeArcmin = obj.sizeArcmin, category = TargetCategory.ACTIVE,
            ),
        )
    }

    /**
     * Adds a comet or asteroid named [name] with [motion] and exposure template [template], its date
     * window from [start] to [end] (UTC instants, null for open); with [replace] a target of that name
     * takes the new motion instead. Returns why it was not added, or null.
     */
    fun addMotionTarget(motion: MotionConfig, name: String, template: String?, start: String?, end: String?, replace: Boolean): String? {
        val existing = targets.firstOrNull { it.name == name.trim() }
        if (existing != null && !replace) return "\"${name.trim()}\" is already on the target list."
        val added = (existing ?: TargetConfig(name = name.trim(), targetId = randomId(), category = TargetCategory.PLANNED))
            .copy(motion = motion, objectType = motion.kind, templateName = template ?: existing?.templateName, windowStartUtc = start, windowEndUtc = end)
        edit { c -> c.copy(targets = if (existing == null) c.targets + added else c.targets.map { if (it === existing) added else it }) }
        return null
    }

    /** Per target id, the note of the last Refresh of its elements at JPL. */
    val messages = mutableStateMapOf<String, String>()

    /**
     * Fetches the elements of [form]'s comet or asteroid from JPL again, for the epoch its date
     * window asks (else the config's night); the outcome's note lands in [messages] under its target id.
     */
    fun refreshTarget(form: BookingForm): Job? {
        val target = targetOf(form) ?: return null
        val motion = target.motion ?: return null
        val (first, last) = Planner.windowNights(target.windowStartUtc, target.windowEndUtc, location)
        val epoch = JplHorizons.chooseEpoch(nightDate, first, last, location, twilight)
        val job = SbdbLookupJob({ JplSbdbClient.createClient() }, motion.designation ?: form.name, epoch.epochJd, this, form.contact, form, epoch)
        return scopeOverride.launch { job.runSuspend(this) }
    }

    /** Gives [form]'s target the fetched [motion], the user's note kept; returns why not, or null. */
    fun applyFound(form: BookingForm, motion: MotionConfig): String? {
        val target = targetOf(form) ?: return UiMessages.notOnTargetListMessage(form.name)
        val kept = motion.copy(note = target.motion?.note)
        edit { c -> c.copy(targets = c.targets.map { if (it === target) it.copy(motion = kept) else it }) }
        form.motion = kept
        return null
    }

    /** A Refresh's note: the epoch of the elements before and after. */
    fun describeMotion(before: Double?, after: Double?): String =
        "Elements refreshed at JPL: epoch ${before?.let(Planner::epochDate) ?: "none"} → ${after?.let(Planner::epochDate) ?: "none"}."

    /** Adds [obj] to the config as a Planned target; returns why it was not added, or null. */
    fun addTarget(obj: CatalogObject): String? {
        edit { it.copy(targets = it.targets + plannedTarget(obj, obj.raDeg, obj.decDeg, null, null)) }
        return null
    }

    /**
     * Adds [obj] as a Planned mosaic of [columns] × [rows] panels centred on it, neighbouring
     * panels overlapping by the fraction [overlap] of the rig's field; returns why it was not
     * added, or null.
     */
    fun addMosaic(obj: CatalogObject, columns: Int, rows: Int, overlap: Double): String? {
        val o = optics ?: return "Set the rig's optics first: the mosaic is laid out on its field."
        val mosaicId = randomId()
        val raStep = o.horizontalFov * (1.0 - overlap) / cos(Math.toRadians(obj.decDeg))
        val decStep = o.verticalFov * (1.0 - overlap)
        val panels = (0 until rows).flatMap { r ->
            (0 until columns).map { c ->
                val ra = (obj.raDeg + (c - (columns - 1) / 2.0) * raStep + 360.0) % 360.0
                val dec = obj.decDeg + (r - (rows - 1) / 2.0) * decStep
                plannedTarget(obj, ra, dec, mosaicId, "Panel ${r * columns + c + 1}")
            }
        }
        edit { it.copy(targets = it.targets + panels) }
        return null
    }

    private fun plannedTarget(obj: CatalogObject, ra: Double, dec: Double, mosaicId: String?, panel: String?) = TargetConfig(
        name = if (panel == null) obj.displayName else "${obj.displayName} $panel", raDeg = ra, decDeg = dec,
        objectType = obj.otype, magnitude = obj.magnitude, sizeArcmin = obj.majorAxisArcmin, category = TargetCategory.PLANNED,
        mosaicId = mosaicId, panelLabel = panel, mosaicName = mosaicId?.let { obj.displayName },
    )

    /** The outcome of a framing write: whether it applied, and the note telling of it. */
    data class SessionResult(val ok: Boolean, val message: String)

    /** What moving a target would do: nothing, wait for running work, be refused, or move it. */
    sealed interface MoveAnswer {
        data object Unchanged : MoveAnswer
        data object Blocked : MoveAnswer
        data class Refused(val reason: String) : MoveAnswer
        data object Moved : MoveAnswer
    }

    /** What moving a whole mosaic would do: done at once (or refused), or a plan to confirm. */
    sealed interface RepositionAnswer {
        data class Moved(val message: String, val changed: Boolean) : RepositionAnswer
        data class Proposed(val proposal: MosaicPlan) : RepositionAnswer
    }

    /** Why the last framing write was not saved, or null when it was. */
    var blockReason: String? = null
        private set

    /** The note of the last framing write that changed the config; a new one each time. */
    private var lastWrite: String? = null

    fun lastError(): String? = lastWrite

    /** Work that keeps framing writes off this config (its second element), or null. */
    fun pendingBlock(): Pair<Boolean, String?> = (unchangedReason ?: configError()).let { (it != null) to it }

    /** The note the framing pane shows, or null. */
    var frameMessage by mutableStateOf<String?>(null)

    fun showMessage(message: String) {
        frameMessage = message
    }

    /** Applies [change], saves the config and records [message] as the last write. */
    private fun writeAndSave(message: String, change: (SessionConfig) -> SessionConfig): String {
        edit(change)
        blockReason = save()
        lastWrite = blockReason?.let { "$message Not saved: $it" } ?: message
        return lastWrite!!
    }

    /** Adds the framed [frame] as the target (one panel) or mosaic [name]. */
    fun checkName(name: String, frame: CatalogEntry.FieldFrame, obj: CatalogObject?): SessionResult {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return SessionResult(false, "Give the frame a name.")
        val mosaicId = if (frame.matches.size > 1) randomId() else null
        val added = frame.matches.mapIndexed { i, m ->
            TargetConfig(
                name = if (mosaicId == null) trimmed else formatPanelLabel(trimmed, i + 1), raDeg = m.position.raDeg,
                decDeg = m.position.decDeg, rotationAngleDeg = frame.rotationDeg, objectType = obj?.otype,
                magnitude = obj?.magnitude, sizeArcmin = obj?.majorAxisArcmin, category = TargetCategory.PLANNED, targetId = randomId(),
                mosaicId = mosaicId, panelLabel = mosaicId?.let { formatPanelLabel(trimmed, i + 1) }, mosaicName = mosaicId?.let { trimmed },
            )
        }
        val message = writeAndSave("Added \"$trimmed\".") { it.copy(targets = it.targets + added) }
        return SessionResult(true, message)
    }

    private fun targetOf(entry: BookingForm) = targets.firstOrNull { it.targetId == entry.contact }

    /** What moving [entry] to [ra]/[dec] at [pa] would do; within [tolerance] degrees it stays. */
    fun moveFrame(entry: BookingForm, ra: Double, dec: Double, pa: Double, tolerance: Double): MoveAnswer {
        val t = targetOf(entry) ?: return MoveAnswer.Refused(UiMessages.notOnTargetListMessage(entry.name))
        if (pendingBlock().first) return MoveAnswer.Blocked
        val moved = angularSeparation(t.raDeg ?: ra, t.decDeg ?: dec, ra, dec) > tolerance ||
            Angles.angleDistance(t.rotationAngleDeg, pa) > tolerance
        return if (moved) MoveAnswer.Moved else MoveAnswer.Unchanged
    }

    /**
     * Moves [entry] to [ra]/[dec] at [pa] and saves; returns the move to confirm instead when it
     * resets time accepted on the target.
     */
    fun writeBooking(entry: BookingForm, ra: Double, dec: Double, pa: Double, tolerance: Double): ConflictInfo? {
        val t = targetOf(entry) ?: return null
        if (moveFrame(entry, ra, dec, pa, tolerance) != MoveAnswer.Moved) return null
        val perFilter = t.filters.map { it.type.name to (it.acceptedSeconds ?: (it.accepted * it.exposureSeconds)) }.filter { it.second > 0 }
        val conflict = ConflictInfo(
            ConflictInfo.Acquisition(entry.name), angularSeparation(t.raDeg ?: ra, t.decDeg ?: dec, ra, dec),
            t.rotationAngleDeg, pa.takeIf { Angles.angleDistance(t.rotationAngleDeg, it) > tolerance },
            t.countsPose?.let { angularSeparation(it.raDeg, it.decDeg, ra, dec) > tolerance } ?: false,
            perFilter.sumOf { it.second }, perFilter, entry, ra, dec, pa,
        )
        if (conflict.totalSeconds > 0) return conflict
        removeBooking(conflict)
        return null
    }

    /** Applies the confirmed move [conflict], resetting the time accepted on the target; returns its note. */
    fun removeBooking(conflict: ConflictInfo): String {
        val id = conflict.booking.contact
        return writeAndSave("Moved \"${conflict.acquisition.targetName}\".") { c ->
            c.copy(targets = c.targets.map { t ->
                if (t.targetId != id) t else t.copy(
                    raDeg = conflict.raDeg, decDeg = conflict.decDeg, rotationAngleDeg = conflict.paDeg,
                    filters = if (conflict.totalSeconds > 0) t.filters.map { it.copy(accepted = 0, acceptedSeconds = null) } else t.filters,
                )
            })
        }
    }

    /** Why [offset] keeps [entry]'s comet out of the frame, or null when it may be written. */
    fun offsetToPlan(entry: BookingForm, offset: TailOffsetConfig?): String? = OffsetMessages.validationMessage(
        TailOffsetRules.evaluatePlan(offset?.separationArcsec, offset?.angleFromTailDeg, optics?.let { CatalogEntry.Bounds.ExposureScaleFactory.create(it) }),
    )

    /** Gives [entry] the tail offset [offset] and saves. */
    fun moveBooking(entry: BookingForm, offset: TailOffsetConfig?): SessionResult {
        if (targetOf(entry) == null) return SessionResult(false, UiMessages.notOnTargetListMessage(entry.name))
        val message = writeAndSave("Set the tail offset of \"${entry.name}\".") { c ->
            c.copy(targets = c.targets.map { if (it.targetId == entry.contact) it.copy(tailOffset = offset) else it })
        }
        return SessionResult(blockReason == null, message)
    }

    /** Gives [entry] the tail offset [offset] once it keeps the comet in the frame; returns the status line. */
    fun applyTailOffset(entry: BookingForm, offset: TailOffsetConfig?): String =
        offsetToPlan(entry, offset) ?: moveBooking(entry, offset).message

    /** Lays the mosaic [mosaicId] (its name) out again at [ra]/[dec] and [pa]. */
    private fun planMosaic(mosaicId: String, ra: Double, dec: Double, pa: Double): Pair<List<TargetConfig>, MosaicPlanner.PlanResult>? {
        val reference = referenceFor(mosaicId) ?: return null
        val panels = targets.filter { it.mosaicName == mosaicId && it.raDeg != null && it.decDeg != null }
        val bounds = optics?.let { CatalogEntry.Bounds.ExposureScaleFactory.create(it) }
        return panels to MosaicPlanner.planMove(
            panels.map { MosaicPlanner.Panel(it.raDeg!!, it.decDeg!!, it.rotationAngleDeg, it.panelLabel) },
            reference, SkyPoint(ra, dec), pa, bounds,
        )
    }

    /** What moving the mosaic [mosaicId] would do, panel by panel. */
    fun repositionTarget(mosaicId: String, ra: Double, dec: Double, pa: Double): RepositionAnswer {
        val (panels, plan) = planMosaic(mosaicId, ra, dec, pa)
            ?: return RepositionAnswer.Moved(UiMessages.notOnTargetListMessage(mosaicId), false)
        if (plan is MosaicPlanner.PlanResult.Refused) return RepositionAnswer.Moved(plan.reason, false)
        plan as MosaicPlanner.PlanResult.Laid
        return RepositionAnswer.Proposed(MosaicPlan(
            mosaicId, panels.size, plan.exact, referenceFor(mosaicId)?.notExactReason,
            panels.mapIndexed { i, t ->
                MosaicPlan.PanelChange(t.panelLabel ?: t.name.orEmpty(), Angles.angleDistance(t.rotationAngleDeg, plan.rotationsDeg[i]) > 0.005,
                    t.filters.sumOf { it.acceptedSeconds ?: (it.accepted * it.exposureSeconds) })
            },
        ))
    }

    /** Moves the mosaic [mosaicId] to [ra]/[dec] at [pa] and saves. */
    fun moveMosaic(mosaicId: String, ra: Double, dec: Double, pa: Double): SessionResult {
        val (panels, plan) = planMosaic(mosaicId, ra, dec, pa)
            ?: return SessionResult(false, UiMessages.notOnTargetListMessage(mosaicId))
        if (plan is MosaicPlanner.PlanResult.Refused) return SessionResult(false, plan.reason)
        plan as MosaicPlanner.PlanResult.Laid
        val moved = panels.indices.associate { i -> panels[i] to i }
        val message = writeAndSave("Moved the mosaic \"$mosaicId\".") { c ->
            c.copy(targets = c.targets.map { t ->
                val i = moved[t] ?: return@map t
                val turned = Angles.angleDistance(t.rotationAngleDeg, plan.rotationsDeg[i]) > 0.005
                t.copy(
                    raDeg = plan.positions[i].raDeg, decDeg = plan.positions[i].decDeg, rotationAngleDeg = plan.rotationsDeg[i],
                    filters = if (turned) t.filters.map { it.copy(accepted = 0, acceptedSeconds = null) } else t.filters,
                )
            })
        }
        return SessionResult(blockReason == null, message)
    }

    /** Works out tonight's dark window at the site again. */
    fun refreshDerived() {
        darkWindow = runCatching {
            NightWindows.nightWindow(LocalDate.parse(session.nightDate), location, TwilightType.ASTRONOMICAL)
        }.getOrNull()
    }

    /** Opens the plan editor on this config: the editor starts from a copy of the config's targets, and the chosen ▶ GA schedule becomes a plan. */
    fun openOrCopy() {
        editorTargets = targets.toList()
        editor.copySchedule()
    }

    /** The targets the plan editor works on; null until it is opened. */
    var editorTargets by mutableStateOf<List<TargetConfig>?>(null)
        private set

    /** The imaging system as its file holds it. */
    inner class ImagingFile {
        /** The text last read from or written to [file]. */
        internal var loadedText: String? = null

        /** Reads [file] again when it changed on disk since it was read or saved. */
        fun reload() {
            val f = file ?: return
            val text = runCatching { f.readText() }.getOrNull() ?: return
            if (text == loadedText) return
            runCatching { solver.decodeFromString(SessionConfig.serializer(), text) }.onSuccess {
                loadedText = text
                applySession(it)
            }
        }
    }

    /** The config's saved reservations; null when it holds none. */
    val reservations: List<ReservationConfig>? get() = session.reservations

    /** The observing night at the site under the moment [epochSeconds]. */
    fun dateOf(epochSeconds: Long): LocalDate = TwilightCalculator.localDateOf(epochSeconds, location)

    /** Sets how often a moving target is recentred (null: every 10 minutes); returns the field's text. */
    fun applyInterval(minutes: Int?): String {
        edit { it.copy(movingRecenterMinutes = minutes) }
        return IntervalText.intervalText(minutes)
    }

    /** The config's filters with their roles, as the tab edits them. */
    val filters: List<FilterState> get() = session.filterDefinitions.map { FilterState(it.name, it.role, null) }

    /**
     * The mosaic [name]'s reference: its panels (the targets under that mosaic name) classified
     * against NINA and laid on its grid for this config's camera; null when no target with
     * coordinates is a panel of it.
     */
    fun referenceFor(name: String): com.taldarix.nightfront.app.MosaicPlanner.Reference? {
        val panels = targets.filter { it.mosaicName == name && it.raDeg != null && it.decDeg != null }
        if (panels.isEmpty()) return null
        val o = optics
        val verdict = com.taldarix.nightfront.app.MosaicChecker.classify(
            panels.map { com.taldarix.nightfront.app.MosaicChecker.LayoutPanel(it.raDeg, it.decDeg, it.rotationAngleDeg, it.panelLabel, it.layoutFlagDismissedAtUtc) },
            com.taldarix.nightfront.app.MosaicChecker.rotationFor(o?.sensorWidthPx, o?.sensorHeightPx),
            o?.let { com.taldarix.nightfront.optics.OpticsMath.FieldOfView.from(it) }?.let { it.horizontal to it.vertical },
        )
        return com.taldarix.nightfront.app.MosaicPlanner.planMosaic(
            panels.map { com.taldarix.nightfront.app.MosaicPlanner.Panel(it.raDeg!!, it.decDeg!!, it.rotationAngleDeg, it.panelLabel) },
            verdict.classification,
            o?.let { com.taldarix.nightfront.astro.CatalogEntry.Bounds.ExposureScaleFactory.create(it) },
        )
    }

    // The overhead delays (minutes) and autofocus triggers as the analysis forms edit them: Float
    // fields over the config's criteria.
    var slewCenterRotateMinutes: Float
        get() = session.criteria.slewCenterRotateMinutes.toFloat()
        set(value) = editCriteria { it.copy(slewCenterRotateMinutes = value.toDouble()) }
    var meridianFlipMinutes: Float
        get() = session.criteria.meridianFlipMinutes.toFloat()
        set(value) = editCriteria { it.copy(meridianFlipMinutes = value.toDouble()) }
    var ditherMinutes: Float
        get() = session.criteria.ditherMinutes.toFloat()
        set(value) = editCriteria { it.copy(ditherMinutes = value.toDouble()) }
    var autofocusMinutes: Float
        get() = session.criteria.autofocusMinutes.toFloat()
        set(value) = editCriteria { it.copy(autofocusMinutes = value.toDouble()) }
    var autofocusIntervalHours: Float
        get() = session.criteria.autofocusIntervalHours.toFloat()
        set(value) = editCriteria { it.copy(autofocusIntervalHours = value.toDouble()) }
    var autofocusPeriodicEnabled: Boolean
        get() = session.criteria.autofocusPeriodicEnabled
        set(value) = editCriteria { it.copy(autofocusPeriodicEnabled = value) }
    var autofocusOnFilterChange: Boolean
        get() = session.criteria.autofocusOnFilterChange
        set(value) = editCriteria { it.copy(autofocusOnFilterChange = value) }
    var autofocusAfterSlew: Boolean
        get() = session.criteria.autofocusAfterSlew
        set(value) = editCriteria { it.copy(autofocusAfterSlew = value) }

    private fun editCriteria(change: (CriteriaConfig) -> CriteriaConfig) = edit { it.copy(criteria = change(it.criteria)) }

    /** The tab's NINA log analysis: the nights, the overhead store and the runs over them. */
    val controller: AnalysisController by lazy { AnalysisController(this, scopeOverride) }

    /** What the Last night and Overheads pages read of [controller]. */
    val snapshot: AnalysisSnapshot get() = AnalysisSnapshot(controller)

    /** Why an overhead setting is not applied now (the optimizer reads the form while it runs); null when it may be. */
    val unchangedReason: String? get() = if (optimizerRunning) "The optimizer is running: apply the setting once it ends." else null

    /** The efficiency in percent that the Altitude page's bands keep: the config's, else 80. */
    val altitudeThreshold: Int get() = session.efficiencyThresholdPct ?: 80

    /** Stores a typed threshold; text that is no whole number in 5..95 changes nothing. */
    fun updateAltitudeThreshold(raw: String) {
        val percent = LogTextFormatter.parseAltitudeLimit(raw) ?: return
        edit { it.copy(efficiencyThresholdPct = percent) }
    }

    /** A site's floor and horizon profile, by its id or name; the config's own for any other key. */
    fun horizonFor(siteKey: String?): Pair<Double, HorizonProfile?> {
        val site = session.sites?.firstOrNull { siteKey != null && (it.id == siteKey || it.name == siteKey) }
        return (site?.minAltitudeDeg ?: minAltitudeDeg) to (site?.horizon ?: horizon)
    }

    /** True when the config lists more than one site, so the logs may come from several. */
    val severalSites: Boolean get() = (session.sites?.size ?: 0) > 1

    /** The config the forecast history is kept beside; null without a file or with the history switched off. */
    val forecastHistoryFile: File? get() = file?.takeUnless { ForecastHistory.isHistoryDisabled() }

    // The transit fields of the planning form (FieldFormatter, DepthFormatter): each returns the
    // message to show, or null once the value is set.

    /** The longest exposure the transits may use, in seconds; null for no maximum. */
    val currentExposure: Int? get() = session.transitMaxExposureSec

    /** Sets the longest transit exposure; it must be one of the dark set's exposures when the set lists them. */
    fun validateExposure(seconds: Int?): String? {
        val exposures = session.transitDarkSet?.exposures
        if (seconds != null && exposures != null && seconds !in exposures)
            return "The dark set has no $seconds s exposure. Enter one of ${exposures.sorted().joinToString(", ")}, or leave it empty for no maximum."
        edit { it.copy(transitMaxExposureSec = seconds) }
        return null
    }

    fun setBinning(level: Int) = edit { it.copy(transitBinning = level) }

    /** The transit prediction's inputs for the night of [date] (the config's night when null). */
    fun buildRequest(date: LocalDate?): TransitRequest = TransitRequest(
        date ?: nightDate, location, buildCriteria(session, horizon), session.shallowestTransitMmag,
        TransitPredictor.toWindowSeconds(session.transitBaselineMinutes),
        TransitFilters.of(session.transitAirmassFilter, session.transitMeridianFilter),
    )

    /** What a transit prediction was made for: a changed config makes an older prediction stale. */
    fun selectedFrames(): List<Any> = listOf(session)

    /** The longest transit exposure the config asks for, and the dark set's exposures it may be. */
    fun filterRequest(): Int? = currentExposure
    fun filterValues(): List<Int> = session.transitDarkSet?.exposures.orEmpty()

    /** Why a transit can't be planned now (a run on this config, a newer config); null when it can. */
    fun activeJob(): String? = unchangedReason
    fun blockingJob(): String? = configError()
    fun isReady(): Boolean = !isBusy

    /** Without a chosen filter a transit needs one in the config: the notice when it has none. */
    fun sourceName(): String? = if (filters.isEmpty()) "Add a filter on the System page, or choose one for this transit." else null

    /**
     * Reserves [candidate]'s window for its host star, which is taken from the targets by name or
     * added as an Active target; returns the outcome naming the host.
     */
    fun planCandidate(candidate: TransitSchedule, filter: String?, startExposure: Int?, defocus: Int?, maxExposure: Int?): PhotometryStage {
        val host = PlanetDesignations.designationOf(candidate.record.elements)
        val existing = targets.firstOrNull { it.name == host && it.targetId != null }
        val hostId = existing?.targetId ?: randomId()
        val reservation = TransitReservationPlanner.buildReservation(candidate, hostId, filter, startExposure, null, null, note = null)
            .copy(defocusSteps = defocus, maxExposureSec = maxExposure)
        edit { config ->
            val added = if (existing != null) config.targets else config.targets + TargetConfig(
                name = host, raDeg = candidate.record.elements.raDeg, decDeg = candidate.record.elements.decDeg,
                objectType = "*", magnitude = candidate.record.elements.hostVMag, category = TargetCategory.ACTIVE, targetId = hostId,
            )
            config.copy(targets = added, reservations = config.reservations.orEmpty() + reservation)
        }
        val elements = candidate.record.elements
        checkComparisons(reservation.id!!, hostId, reservations.orEmpty().lastIndex, elements.planetName, elements.raDeg, elements.decDeg,
            elements.hostVMag, existing?.rotationAngleDeg ?: 0.0)
        return PhotometryStage("${candidate.record.elements.planetName} reserved for $host", null, host)
    }

    /** Resolves the planned host [name] at its catalog position, so it needs no lookup. */
    fun rememberPlanned(name: String, raDeg: Double, decDeg: Double, vMag: Double?) {
        resolvedTargets = resolvedTargets + (name to DeepSkyObject(
            catalog = "USER", id = 0, name = name, raDeg = raDeg, decDeg = decDeg, type = "*",
            magnitude = vMag, sizeArcmin = null, vMag = vMag,
        ))
    }

    /** The keys of the reservations whose comparison stars are being checked. */
    val pendingChecks = mutableStateOf<Set<String>>(emptySet())

    /** Where the comparison-star check reads the star catalogs and the transit elements. */
    internal val lookups = SessionStore()

    /**
     * Looks for comparison stars around the transit host at [raDeg], [decDeg] in this rig's field,
     * for the reservation at [slot] (keyed [key]); [applyCheckResult] stores what it finds.
     */
    internal fun checkComparisons(key: String, targetId: String, slot: Int, planetName: String, raDeg: Double, decDeg: Double, hostVMag: Double?, positionAngleDeg: Double): Job {
        pendingChecks.value = pendingChecks.value + key
        val bounds = optics?.let { CatalogEntry.Bounds.ExposureScaleFactory.create(it) }
        val job = DiscoveryJob(null, this, key, targetId, slot, positionAngleDeg, raDeg, decDeg, hostVMag, planetName, null, raDeg to decDeg,
            lookups.elementsResolver, lookups.snapshotFactory, raDeg, decDeg, bounds, lookups.valueResolver)
        return scopeOverride.launch { job() }
    }

    /** Stores a checked host's comparison stars on its reservation; the outcome becomes the host target's note in [messages]. */
    internal fun applyCheckResult(key: String, targetId: String, slot: Int, positionAngleDeg: Double, raDeg: Double, decDeg: Double, result: CheckResult, motion: StellarMotion?) {
        pendingChecks.value = pendingChecks.value - key
        val saved = (result as? CheckResult.Checked)?.let { TransitComparisonsBuilder.buildTransitComparisons(it, positionAngleDeg, raDeg, decDeg, transitProperMotion = motion) }
        if (saved != null) edit { c -> c.copy(reservations = c.reservations?.mapIndexed { i, r -> if (i == slot && (r.id ?: key) == key) r.copy(comparisons = saved) else r }) }
        val reservation = reservations?.getOrNull(slot) ?: return
        messages[targetId] = ComparisonStatusBuilder.buildStatus(
            reservation, raDeg, decDeg, positionAngleDeg, optics?.let { CatalogEntry.Bounds.ExposureScaleFactory.create(it) }, false,
            (result as? CheckResult.NotChecked)?.reason, true, (result as? CheckResult.Checked)?.notes.orEmpty(),
        ).text
    }

    /** The peak ceiling as a fraction of full scale; null for the default. */
    val currentPercent: Double? get() = session.transitPeakCeilingFraction

    /** Sets the peak ceiling; a fraction outside (0, 1] is refused. */
    fun validatePercent(fraction: Double?): String? {
        if (fraction != null && !(fraction > 0.0 && fraction <= 1.0))
            return "Enter a percentage above 0 and at most 100, or leave it empty for the default."
        edit { it.copy(transitPeakCeilingFraction = fraction) }
        return null
    }

    /** Sets the depth override (millimagnitudes) of the shallowest transit; null clears it. */
    fun formatDepth(mmag: Double?): String? {
        edit { it.copy(shallowestTransitMmag = mmag) }
        return null
    }

    companion object {
        /** Reads config files leniently and writes them readable. */
        val solver = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
            prettyPrint = true
            encodeDefaults = true
        }
    }
}

class RunOnDispatcher internal constructor(
    private val session: ImagingSession,
    private val analysis: AnalysisState,
    private val selected: Set<String>,
) : suspend () -> GaSolveResult {
    override suspend fun invoke(): GaSolveResult {
        return withContext(kotlinx.coroutines.Dispatchers.Default) {
            // Plans only the selected targets.
            SessionPlanner(session).plan(
                generations = analysis.generationCount,
                population = analysis.populationSize,
                mutationRate = analysis.mutationRate,
                crossoverRate = analysis.crossoverRate,
                rng = ReplicationSettings.readSeedValue(),
                filterNames = selected,
            )
        }
    }
}

class LoadModelJob internal constructor(
    private val session: ImagingSession,
) : suspend (CoroutineScope) -> FeasibilityReport {
    override suspend fun invoke(
        scope: CoroutineScope,
    ): FeasibilityReport {
        // The scope is not used; the report depends only on the session passed in.
        return FeasibilityCalculator.evaluate(session)
    }
}

/** The night counts the nightly setup offers. */
val horizonNightOptions: List<Int> = listOf(1, 2, 3)

class RunFitnessOnDispatcher internal constructor(
    private val horizon: SeasonalHorizon,
    private val effort: SearchEffort,
    private val analysis: AnalysisState,
) : suspend () -> GaResult {
    override suspend fun invoke(): GaResult {
        // The mutation rate is fixed at 0.25 and does not use the analysis setting. The seed
        // is read on every run, so a changed setting applies to the next run.
        return withContext(kotlinx.coroutines.Dispatchers.Default) {
            SeasonalGaRunner(horizon).run(
                generations = effort.generations,
                populationSize = effort.population,
                mutationRate = 0.25,
                plannedWeight = analysis.seasonal.plannedTargetWeight.toDouble(),
                completionInfluenceWeight = analysis.completionPriority.toDouble(),
                rng = ReplicationSettings.readSeedValue(),
            )
        }
    }
}
