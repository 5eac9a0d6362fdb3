package com.taldarix.nightfront.replication

import com.taldarix.nightfront.app.SessionConfig
import kotlinx.serialization.json.Json
import java.io.File

/**
 * One corpus input file and its decoded [SessionConfig].
 */
class CorpusInput(
    val inputFile: File,
    val sessionConfig: SessionConfig,
) {
    val fileName: String = inputFile.name
    val baseName: String = inputFile.nameWithoutExtension

    companion object {

        /** Decodes every `*.json` file under [inputsDir], sorted by name, and validates each one.
         * Other files are ignored. */
        fun loadCorpus(inputsDir: File): List<CorpusInput> {
            // listFiles returns null for a missing or unreadable directory; orEmpty turns that
            // into the emptiness failure below. Sorting by name fixes the corpus order whatever
            // order the filesystem lists files in.
            val files = inputsDir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
                ?.sortedBy { it.name }
                .orEmpty()
            check(files.isNotEmpty()) { "no corpus inputs under $inputsDir" }

            val json = Json { ignoreUnknownKeys = true; isLenient = true }
            // All files are decoded before any is validated, so a malformed file fails before any
            // validation error does.
            return files.map { f ->
                CorpusInput(f, json.decodeFromString(SessionConfig.serializer(), f.readText()))
            }.onEach { validate(it) }
        }

        /** Rejects inputs that would reach the network: targets without stored coordinates, a
         * forecast provider other than `stub`, or an Astrospheric key. */
        private fun validate(input: CorpusInput) {
            val withoutCoords = input.sessionConfig.targets.filter { it.raDeg == null || it.decDeg == null }
            // The message names at most five offending targets.
            check(withoutCoords.isEmpty()) {
                "${input.fileName}: ${withoutCoords.size} target(s) carry no stored coordinates and would be " +
                    "resolved over the network: ${withoutCoords.take(5).map { it.name ?: it.resolveSimbadId() }}"
            }
            check(input.sessionConfig.forecastProviderId == "stub") {
                "${input.fileName}: forecastProviderId must be \"stub\""
            }
            // Both a null key and a blank key pass.
            check(input.sessionConfig.astrosphericApiKey.isNullOrBlank()) {
                "${input.fileName}: carries an Astrospheric key"
            }
        }
    }
}
