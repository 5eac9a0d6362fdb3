/*
 * Copies the app's global flat-integration and stacking settings into one processing profile per
 * imaging system, found from the imagingSystemName field of each open or recent JSON file.
 * refreshSettings calls resolveSystemName for each path, which reads through readFileTimed and
 * parses leniently, then stores the collected profiles. Exceptions in either method are swallowed,
 * leaving preferences unchanged.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.processing.FlatIntegrationSettings
import com.taldarix.nightfront.processing.StackingSettings
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

object ImagingSystemNames {
    private val jsonParser = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun refreshSettings() {
        runCatching {
            val data = AppPreferencesStore.load()
            // Nothing runs once preferences are marked migrated, or when neither setting exists to
            // copy.
            if (data.processingMigrated) return
            val flatSettings: FlatIntegrationSettings? = data.flatIntegration
            val stackSettings: StackingSettings? = data.stacking
            if (flatSettings == null && stackSettings == null) return

            val files = (data.openFiles + data.recentFiles).distinct()
            val byName = LinkedHashMap<String, ImagingSystemProcessing>()
            // Stop probing files once about four seconds have passed.
            val deadline = System.nanoTime() + 4_000_000_000L
            files.forEach { path ->
                if (System.nanoTime() > deadline) return@forEach
                val system = resolveSystemName(path) ?: return@forEach
                // Keys are trimmed and lowercased, so " Rig A" and "rig a" share one entry; the
                // first file seen supplies the display name.
                val key = system.trim().lowercase(Locale.ROOT)
                if (key.isEmpty() || byName.containsKey(key)) return@forEach
                byName[key] = ImagingSystemProcessing(
                    flatIntegration = flatSettings,
                    stacking = stackSettings,
                    displayName = system.trim()
                )
            }

            // With no named system found, existing profiles are left untouched.
            if (byName.isEmpty()) return

            AppPreferencesStore.setProcessingProfiles(byName)
        }
    }

    fun resolveSystemName(path: String): String? {
        return runCatching {
            val text = readFileTimed(File(path)) ?: return@runCatching null
            val root = jsonParser.parseToJsonElement(text) as? JsonObject ?: return@runCatching null
            val systemValue = root["imagingSystemName"]
            val primitive = systemValue ?: return@runCatching null
            // A non-primitive value makes jsonPrimitive throw, which runCatching turns into null.
            primitive.jsonPrimitive.content
        }.getOrNull()
    }

    private fun readFileTimed(file: File): String? {
        val result = Ref.ObjectRef<String?>()
        val thread = Thread {
            result.element = runCatching {
                if (!file.isFile) return@runCatching null
                file.readText()
            }.getOrNull()
        }
        thread.isDaemon = true
        thread.start()
        thread.join(1_500L)
        // After 1.5 s a still-running read yields null; as a daemon, that thread cannot keep the
        // JVM alive.
        if (thread.isAlive) return null
        return result.element
    }
}
