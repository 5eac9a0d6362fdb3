package com.taldarix.nightfront.ui.sky

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import org.jetbrains.skia.RuntimeEffect

/**
 * A named SkSL shader program, compiled lazily and at most once.
 */
internal class SkyShader(
    private val name: String,
    private val sksl: String,
    private val log: (String) -> Unit = { logWarning(it) },
) {
    private var compiled = false
    private var effect: RuntimeEffect? = null

    /**
     * Compile once, at most, and remember the verdict: a failed compile
     * is logged and yields null.
     */
    @Synchronized
    fun compile(): RuntimeEffect? {
        if (!compiled) {
            // This is set before compiling, so a failed compile is never retried and its null
            // stays cached.
            compiled = true
            effect =
                try {
                    RuntimeEffect.makeForShader(sksl)
                } catch (cause: Throwable) {
                    log(
                        "The sky shader \"$name\" is unavailable " +
                            "(SkSL did not compile): " +
                            (cause.message ?: cause.javaClass.name)
                    )
                    null
                }
        }
        return effect
    }
}

private fun logWarning(message: String) {
    // Warnings come at most once per shader instance, since compile runs its body only once.
    val logger = Logger.withTag("SkyShader")
    val severity = Severity.Warn
    // processLog is called directly, so this check alone keeps the warning under the configured
    // minimum severity.
    if (logger.config.minSeverity <= severity) {
        logger.processLog(severity, logger.tag, null, message)
    }
}
