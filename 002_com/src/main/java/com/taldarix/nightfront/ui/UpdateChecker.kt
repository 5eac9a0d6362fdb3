/*
 * Runs the app's update flow and exposes its state as Compose snapshot fields that the UI reads
 * directly. launchCheck runs checkForUpdate once, after a delay. That check loads the remote
 * manifest and saves its text through a file-backed cache when it parses. It falls back to that
 * saved copy only when the fetch failed without an HTTP status, and stores UpdatePolicy's offer in
 * release. downloadInstaller stages the offered installer through releaseSource and verifies it
 * again just before handing it to eventSink. It calls onClose once that handler returns.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.update.AuthenticodeVerifier
import com.taldarix.nightfront.update.FetchOutcome
import com.taldarix.nightfront.update.HttpStreamFetcher
import com.taldarix.nightfront.update.InstallerSignature
import com.taldarix.nightfront.update.ManifestDocument
import com.taldarix.nightfront.update.ManifestFetcher
import com.taldarix.nightfront.update.ManifestInstaller
import com.taldarix.nightfront.update.ManifestLoader
import com.taldarix.nightfront.update.ManifestResult
import com.taldarix.nightfront.update.MsiexecInstaller
import com.taldarix.nightfront.update.PathHandler
import com.taldarix.nightfront.update.ReleaseSource
import com.taldarix.nightfront.update.SignatureVerifier
import com.taldarix.nightfront.update.UpdateOffer
import com.taldarix.nightfront.update.UpdatePolicy
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every parameter except scope has a default. timeoutMillis is the delay launchCheck waits before
 * its one check, 5000 ms unless overridden.
 */
class UpdateChecker(
    private val scope: CoroutineScope,
    private val environment: SettingsStore = SettingsStore.AppSettingsStore,
    private val httpClient: ManifestLoader = ManifestFetcher(userAgent()),
    private val manifestPath: () -> Path = {
        AppPreferencesStore.preferencesPath().resolveSibling("update-manifest.json")
    },
    private val currentVersion: () -> String = { AppVersion.current },
    private val platform: String? = UpdatePolicy.detectPlatform(),
    private val appImage: Boolean = System.getenv("APPIMAGE") != null,
    private val clock: () -> Instant = Instant::now,
    private val releaseSource: ReleaseSource = ReleaseSource(HttpStreamFetcher(userAgent())),
    private val eventSink: PathHandler = MsiexecInstaller,
    private val settings: SignatureVerifier = AuthenticodeVerifier,
    private val notesRenderer: (String) -> String = { it },
    private val cachedUrl: () -> String? = { firstNote() },
    private val tempDirectory: () -> Path = { Files.createTempDirectory("nightfront-update-") },
    private val log: (String) -> Unit = { System.err.println("NightFront: $it") },
    private val updatesDisabled: () -> Boolean = UpdatePolicy::isCheckDisabled,
    private val timeoutMillis: Long = 5_000L,
) {

    // Replaced by every checkForUpdate that reaches UpdatePolicy.offerFor, and cleared by
    // skipRelease and setAutoCheck(false).
    var release: UpdateOffer? by mutableStateOf<UpdateOffer?>(null)
        private set

    // Written only by checkNow in this class; while true, availableRelease hides release.
    var isChecking: Boolean by mutableStateOf(false)
        private set

    // Set before the download coroutine is launched and cleared in its finally block, so a second
    // downloadInstaller call returns null meanwhile.
    var isDownloading: Boolean by mutableStateOf(false)
        private set

    // The one user-facing line; notes, refusals and failures each overwrite it, and null means
    // nothing to show.
    var statusMessage: String? by mutableStateOf<String?>(null)
        private set

    // Starts true until checkForUpdate or refreshEnabled reads environment.isFlagSet.
    var isCheckEnabled: Boolean by mutableStateOf(true)
        private set

    /** The release to advertise: present, and [isChecking] not set. */
    val availableRelease: UpdateOffer?
        get() = release.takeIf { !isChecking }

    /** Whether this build runs on Windows. */
    val isWindows: Boolean
        get() = platform == "windows"

    // Called by downloadInstaller after eventSink.handle returns without an IOException; the
    // default does nothing, so the owner assigns it.
    var onClose: () -> Unit = {}

    // Set by the first launchCheck and never cleared, which makes launchCheck one-shot.
    private var started = false

    /** The last downloaded and verified installer, reused while it still verifies. */
    private var downloadedInstaller: Path? = null

    /** Which installer [downloadedInstaller] belongs to; another one discards it. */
    private var downloadedAsset: ManifestInstaller? = null

    /**
     * Starts the background check once, after [timeoutMillis]. Later calls return null.
     */
    fun launchCheck(): Job? {
        if (started) return null
        started = true
        return scope.launch {
            // Cancelling the returned job or the scope during this delay skips the check entirely.
            delay(timeoutMillis)
            checkForUpdate()
        }
    }

    /**
     * Fetches the update manifest and rebuilds [release]. Failures are logged; cancellation
     * propagates.
     */
    suspend fun checkForUpdate() {
        try {
            // Read before the JVM-wide switch below, so the UI toggle reflects the stored setting
            // even when no check runs.
            isCheckEnabled = environment.isFlagSet
            // The JVM-wide switch wins over the stored flag; returning here leaves release
            // unchanged and makes no network call.
            if (updatesDisabled()) {
                log("update check is off in this JVM (nightfront.update.disabled)")
                return
            }
            if (!isCheckEnabled) return
            // Captured before the fetch, so the stored timestamp is when the check began; it is
            // written once load returns, for Loaded and Failed alike.
            val checkedAt = clock()
            val url = UpdatePolicy.manifestUrl()
            val outcome = withContext(Dispatchers.IO) { httpClient.load(url) }
            environment.setTimestamp(checkedAt)
            // True only when the server answered with a status; it suppresses the fallback to the
            // saved manifest.
            var httpOnly = false
            val manifest = when (outcome) {
                is FetchOutcome.Loaded -> {
                    // Only text that parses is saved, so a malformed response never replaces the
                    // saved copy; a failed save is logged and the check goes on.
                    val doc = ManifestDocument.parse(outcome.text)
                    if (doc == null) {
                        log("update check: $url is not a schema-1 manifest")
                    } else {
                        withContext(Dispatchers.IO) {
                            runCatching { saveManifest(outcome.text) }
                                .onFailure { log("update check: could not keep the manifest ($it)") }
                        }
                    }
                    doc
                }
                is FetchOutcome.Failed -> {
                    log("update check: $url could not be read (${outcome.reason})")
                    httpOnly = outcome.hasHttpStatus
                    // Only a failure without an HTTP status falls back to the saved manifest.
                    null
                }
            }
            // With no reachable network (Failed, hasHttpStatus false), the saved text is loaded
            // and parsed. With a 404 (hasHttpStatus true), resolved is null. A Loaded but
            // unparsable response also leaves httpOnly false and falls back. A failed cache read
            // becomes null.
            val resolved = manifest ?: if (httpOnly) null
                else withContext(Dispatchers.IO) { runCatching { manifestCache().load { it } }.getOrNull() }
                    ?.let { ManifestDocument.parse(it) }
            // Overwrites release with whatever offerFor returns, including for a null manifest, so
            // a stale offer does not survive a completed check.
            release = UpdatePolicy.offerFor(resolved, currentVersion(), environment.text, platform, appImage)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure is only logged, and release keeps its previous value.
            log("update check failed: $e")
        }
    }

    /** The on-disk store for the last fetched manifest. */
    private fun manifestCache(): FileBackedCache<String, *> {
        // manifestPath is called again on each use; toAbsolutePath keeps parent non-null for a
        // bare file name.
        val file = manifestPath()
        return FileBackedCache.stringCache(
            LocalStore.openAt(file.toAbsolutePath().parent),
            file,
            "update-manifest",
            "manifest",
        )
    }

    private fun saveManifest(text: String) {
        // The lambda writes the file itself and creates missing parent directories first.
        manifestCache().save(text) {
            val target = manifestPath()
            Files.createDirectories(target.parent)
            Files.writeString(target, text)
        }
    }

    /** Persist the opt-out immediately; turning it on checks right away. */
    fun setAutoCheck(on: Boolean) {
        // The flag is persisted before state changes. Enabling launches a check at once, without
        // launchCheck's delay and regardless of started.
        environment.setFlag(on)
        isCheckEnabled = on
        if (on) scope.launch { checkForUpdate() } else {
            release = null
            statusMessage = null
        }
    }

    /** Re-read the persisted opt-out; a failed read counts as enabled. */
    fun refreshEnabled() {
        // A read that throws leaves checks enabled.
        isCheckEnabled = runCatching { environment.isFlagSet }.getOrDefault(true)
    }

    /** Sets [isChecking]; [availableRelease] is null from then on. */
    fun checkNow() {
        isChecking = true
    }

    /**
     * "Don't remind me about this version": records the advertised version as skipped and
     * clears the offer.
     */
    fun skipRelease() {
        // Nothing advertised makes this a no-op. The version goes to environment.setText, and
        // environment.text is what checkForUpdate passes to offerFor.
        val offer = release ?: return
        environment.setText(offer.version)
        release = null
        statusMessage = null
    }

    /**
     * Shows the release notes in [statusMessage], or a note that the release has none.
     */
    fun loadReleaseNotes() {
        // By default notesRenderer returns its input, so the message is the notes URL itself.
        val notes = release?.notesUrl
        if (notes != null) {
            statusMessage = notesRenderer(notes)
            return
        }
        statusMessage = "This release lists no release notes."
    }

    /**
     * Downloads and verifies the offered installer, then starts it and closes the app.
     * Off Windows only the installer's link is shown.
     */
    fun downloadInstaller(): Job? {
        if (isDownloading) return null
        val installer = release?.installer
        if (installer == null) {
            statusMessage = "No installer for this computer is listed; see the release notes."
            return null
        }

        // Off Windows nothing is downloaded; the installer URL goes through notesRenderer into the
        // message.
        if (!isWindows) {
            statusMessage = notesRenderer(installer.url)
            return null
        }

        // A non-null cachedUrl blocks the download and becomes the message. It is read again after
        // staging, since it can change while downloading.
        val override = cachedUrl()
        if (override != null) {
            statusMessage = override
            return null
        }

        // Set before launching, so a second call is rejected even before the coroutine starts
        // running.
        statusMessage = null
        isDownloading = true
        return scope.launch {
            try {
                // Reuse the earlier download only for the same installer and only while it still verifies.
                var path = downloadedInstaller
                if (path != null) {
                    // The earlier file is dropped when it belongs to another installer. For the
                    // same installer it is dropped when downloadAsset now returns a refusal.
                    // Verification runs only when the installers match, because of short-circuit
                    // evaluation.
                    if (downloadedAsset != installer || downloadAsset(path, installer) != null) {
                        deleteFile(path)
                        path = null
                    }
                }
                if (path == null) {
                    val result = withContext(Dispatchers.IO) {
                        // By default tempDirectory creates a fresh directory for each staging.
                        releaseSource.stage(installer, tempDirectory())
                    }
                    when (result) {
                        is ManifestResult.Refused -> {
                            // A refusal caches nothing; the finally block still clears
                            // isDownloading.
                            statusMessage = result.message
                            return@launch
                        }
                        is ManifestResult.Verified -> {
                            path = result.file
                            downloadedInstaller = result.file
                            downloadedAsset = installer
                        }
                    }
                }
                // path is set in both branches above, so this return is only a guard.
                val staged = path ?: return@launch
                val blocked = cachedUrl()
                if (blocked != null) {
                    statusMessage = blocked
                    return@launch
                }
                // A check may have replaced release during the download; installers are compared
                // with equals, and a mismatch deletes the staged file.
                val refusal = if (release?.installer != installer) {
                    "A newer release was announced while this one was downloading. Press Download again."
                } else {
                    // Verified again right before handoff, so a reused or altered file that no
                    // longer verifies is deleted rather than started.
                    downloadAsset(staged, installer)
                }
                if (refusal != null) {
                    deleteFile(staged)
                    statusMessage = refusal
                    return@launch
                }
                try {
                    withContext(Dispatchers.IO) {
                        // An IOException here keeps the staged file and its reuse fields, so the
                        // next Download can skip staging.
                        eventSink.handle(staged)
                    }
                } catch (e: IOException) {
                    // Falls back to the exception's class name, then to an empty string, when
                    // there is no message.
                    statusMessage = UpdateMessages.installerFailedMessage(e.message ?: e::class.simpleName ?: "")
                    return@launch
                }
                log("update: started the installer for ${release?.version} ($staged); closing")
                // onClose runs inside the coroutine, before the finally block resets
                // isDownloading.
                onClose()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                statusMessage = UpdateMessages.installerFailedMessage(e.toString())
            } finally {
                // Runs on every exit path, including each return@launch and cancellation.
                isDownloading = false
            }
        }
    }

    /** Checks a downloaded installer; returns the refusal message, or null when it is fine. */
    suspend fun downloadAsset(path: Path, asset: ManifestInstaller): String? =
        withContext(Dispatchers.IO) { InstallerSignature.verify(path, settings) }

    // Deletion errors are ignored, and both reuse fields are cleared together whichever path was
    // passed.
    private fun deleteFile(path: Path) {
        runCatching { Files.deleteIfExists(path) }
        downloadedInstaller = null
        downloadedAsset = null
    }

    companion object {
        /**
         * Used by both default fetchers; it is evaluated when the defaults are built, from
         * AppVersion.current.
         */
        fun userAgent(): String = "NightFront/${AppVersion.current} (update check)"
    }
}
