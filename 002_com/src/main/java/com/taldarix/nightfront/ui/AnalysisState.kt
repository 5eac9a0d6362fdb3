package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.SessionConfig
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.astro.NightWindows
import com.taldarix.nightfront.catalog.CatalogRepository
import com.taldarix.nightfront.forecast.ForecastProvider
import com.taldarix.nightfront.forecast.ForecastSlot
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.mosaic.ProcessingState
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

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

    /** The file this config was read from or saved to; null until it has one. */
    var file by mutableStateOf<File?>(null)
        private set
    val currentFile: File? get() = file

    /** The imaging system's name, which is also the tab's label. */
    var name: String
        get() = session.imagingSystemName
        set(value) = edit { it.copy(imagingSystemName = value) }

    val siteLatitude: Double get() = session.location.latitude
    val siteLongitude: Double get() = session.location.longitude
    val location: Location
        get() = session.location.let { Location(it.latitude, it.longitude, it.elevationMeters, it.timezoneId) }
    val targets: List<TargetConfig> get() = session.targets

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
    val imaging = ImagingFile()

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
    }

    /** Writes the config to [target] (its own file by default) and binds it there; returns the error, or null. */
    fun save(target: File? = file): String? {
        val destination = target ?: return "Choose a file to save to"
        return try {
            val text = solver.encodeToString(SessionConfig.serializer(), session)
            destination.writeText(text)
            file = destination
            imaging.loadedText = text
            null
        } catch (e: Exception) {
            e.message ?: e::class.simpleName
        }
    }

    /** Fetches the forecast for the site from [source], keeping [forecastHorizon] hours. */
    suspend fun applyForecast(source: ForecastProvider) {
        try {
            val until = System.currentTimeMillis() / 1000 + forecastHorizon * 3600L
            forecastHours = source.fetchSlots(location).filter { it.epochSec < until }
            forecastError = null
        } catch (e: Exception) {
            forecastError = e.message ?: "Forecast failed"
        }
    }

    /** True while [resolveTargets] runs. */
    var isResolving by mutableStateOf(false)
        private set

    /**
     * Finds each target in [repo], in this config's scope: by its stored coordinates, else by its
     * SIMBAD id or name. The result replaces [resolvedTargets] and [unresolvedTargets].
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
            val obj = if (ra != null && dec != null) {
                DeepSkyObject(target.catalog ?: "USER", target.id ?: 0, name, ra, dec, target.objectType ?: "", target.magnitude, target.sizeArcmin, target.simbadId)
            } else {
                runCatching { repo.resolve(target.simbadId ?: name) }.getOrNull()
            }
            if (obj != null) found[name] = obj else missing += name
        }
        resolvedTargets = found
        unresolvedTargets = missing
    }

    /** Works out tonight's dark window at the site again. */
    fun refreshDerived() {
        darkWindow = runCatching {
            NightWindows.nightWindow(LocalDate.parse(session.nightDate), location, TwilightType.ASTRONOMICAL)
        }.getOrNull()
    }

    /** Opens the plan editor on this config: the editor starts from a copy of the config's targets. */
    fun openOrCopy() {
        editorTargets = targets.toList()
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
