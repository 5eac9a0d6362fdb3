package com.taldarix.nightfront.baseline

import com.taldarix.nightfront.app.SessionConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import java.io.File

/** One validated corpus input: the file plus its deserialized config. */
class CorpusEntry(val file: File, val config: SessionConfig) {
    val name: String = file.name
    val baseName: String = file.nameWithoutExtension

    companion object Loader {
        /**
         * Reads the corpus json files in file-name order, deserializes each to [SessionConfig] (lenient,
         * ignoring unknown keys), and fails loudly on an empty corpus, coordinate-less targets (which would
         * be resolved over the network), a non-stub forecast provider, or a stored Astrospheric key.
         */
        fun loadCorpus(corpusDir: File): List<CorpusEntry> {
            // listFiles returns null for a missing or unreadable directory. orEmpty turns that
            // into the empty-corpus failure below.
            val files = corpusDir.listFiles { file -> file.isFile && file.name.endsWith(".json") }
                ?.sortedBy { it.name }
                .orEmpty()
            check(files.isNotEmpty()) { "no corpus inputs under $corpusDir" }
            // Unknown keys and lenient syntax are tolerated. A file that still fails to decode
            // throws and aborts the whole load.
            val json = Json { configureJson() }
            val entries = files.map { file ->
                CorpusEntry(file, json.decodeFromString(SessionConfig.serializer(), file.readText()))
            }
            // Every file is decoded before any check runs, so a decode error in a later file is
            // reported ahead of a check failure in an earlier one.
            for (entry in entries) {
                val coordinateless = entry.config.targets.filter { it.raDeg == null || it.decDeg == null }
                // The message names at most five offending targets, falling back to displayName
                // when name is null.
                check(coordinateless.isEmpty()) {
                    "${entry.name}: ${coordinateless.size} target(s) carry no stored coordinates and would be " +
                        "resolved over the network: ${coordinateless.take(5).map { it.name ?: it.displayName }}"
                }
                // Only the exact id "stub" passes.
                check(entry.config.forecastProviderId == "stub") {
                    "${entry.name}: forecastProviderId must be \"stub\""
                }
                // A null, empty or whitespace-only key passes. Any other value fails the load.
                check(entry.config.astrosphericApiKey.isNullOrBlank()) {
                    "${entry.name}: carries an Astrospheric key"
                }
            }
            return entries
        }

        private fun JsonBuilder.configureJson() {
            ignoreUnknownKeys = true
            isLenient = true
        }
    }
}
