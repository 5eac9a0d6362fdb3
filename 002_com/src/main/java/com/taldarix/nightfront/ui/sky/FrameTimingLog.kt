package com.taldarix.nightfront.ui.sky

import co.touchlab.kermit.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Instant
import kotlin.text.Charsets

/**
 * Routes sky frame-timing samples to a desktop log. Off by default; enabled via the
 * `nightfront.sky.profile` system property or the `NIGHTFRONT_SKY_PROFILE` environment
 * variable (see [isEnabled]).
 *
 * Lines are both appended to ~/.config/nightfront/nightfront-sky-profile.log and logged
 * as warnings.
 */
internal object FrameTimingLog {

    /** Where samples are appended. A fixed home location keeps it independent of the install dir. */
    fun logFile(): Path {
        val home = System.getProperty("user.home")
        return Path.of(home, ".config", "nightfront", "nightfront-sky-profile.log")
    }

    /**
     * Whether frame-timing capture should start: the system property or the environment
     * variable set to 1/true/on/yes.
     */
    fun isEnabled(
        property: String? = System.getProperty("nightfront.sky.profile"),
        env: String? = System.getenv("NIGHTFRONT_SKY_PROFILE"),
    ): Boolean = isTruthy(property) || isTruthy(env)

    private fun isTruthy(raw: String?): Boolean {
        // Input is trimmed and lowercased, so " Yes " counts; null or any other value, such as
        // "2", is false.
        val value = raw?.trim()?.lowercase() ?: return false
        return value == "1" || value == "true" || value == "on" || value == "yes"
    }

    /** Supplies the current render-API label; set by [reportFrameLabel]. */
    @Volatile
    private var labelProvider: (() -> String)? = null

    /**
     * When [enabled], hooks a [FrameTimer] into the timing callbacks, announces the log file and
     * returns true; otherwise does nothing and returns false.
     */
    fun installIfEnabled(
        enabled: Boolean = isEnabled(),
        emit: (String) -> Unit = ::emitLine,
    ): Boolean {
        if (!enabled) return false

        // The label is read through the field on every sample, so a later reportFrameLabel reaches
        // a timer that is already installed.
        val timer = FrameTimer(emit) { labelProvider?.invoke() }
        TimingHooks.statsCallback = timer::recordStage
        TimingHooks.frameCallback = timer::recordFrame
        emit("frame-timing log on (property nightfront.sky.profile or environment NIGHTFRONT_SKY_PROFILE); file ${logFile()}")
        return true
    }

    /**
     * Stores the render-API label [provider] so each sample is tagged, and emits one line
     * describing it. No-op unless the frame callback is wired.
     */
    fun reportFrameLabel(
        provider: () -> String,
        emit: (String) -> Unit = ::emitLine,
    ) {
        // Without an installed frame callback, the label is neither stored nor reported.
        if (TimingHooks.frameCallback == null) return
        labelProvider = provider
        // A provider that throws is reported as "render API: unreadable (unknown)".
        emit(describeRenderApi(runCatching { provider() }.getOrNull()))
    }

    /** Formats a render-API label as a diagnosable line. */
    fun describeRenderApi(api: String?): String {
        val kind = when {
            api == null -> "unknown"
            // The prefix check comes before the UNKNOWN check, so every SOFTWARE variant reads as
            // the fallback.
            api.startsWith("SOFTWARE") -> "software fallback (no GPU)"
            api == "UNKNOWN" -> "not chosen yet"
            else -> "GPU"
        }
        return "render API: ${api ?: "unreadable"} ($kind)"
    }

    /** Logs a timing line as a warning and appends it to [logFile]. */
    private fun emitLine(line: String) {
        Logger.withTag("SkyProfile").w(line)
        // File errors are swallowed here; the logger line above has already been written.
        runCatching {
            val file = logFile()
            Files.createDirectories(file.parent)
            // Simple one-deep rotation so a left-on log can't grow without bound.
            if (Files.exists(file) && Files.size(file) > MAX_BYTES) {
                val archived = file.resolveSibling("${file.fileName}.1")
                Files.move(file, archived, StandardCopyOption.REPLACE_EXISTING)
            }
            Files.writeString(
                file,
                "${Instant.now()} $line\n",
                Charsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
            )
        }
    }

    /**
     * This limit is 4 × 1024 × 1024 = 4,194,304 bytes.
     */
    private const val MAX_BYTES = 4L * 1024 * 1024
}
