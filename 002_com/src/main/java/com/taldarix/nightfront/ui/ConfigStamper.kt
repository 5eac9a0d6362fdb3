package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.ConfigFileUpdater
import com.taldarix.nightfront.app.ImagingSystemProcessing
import com.taldarix.nightfront.app.randomId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File

/**
 * Gives the configs that go into a move bundle their imaging-system id, so the other computer finds
 * each system's processing settings under the same key.
 */
internal object ConfigStamper {
    /** What stamping one config did; see [HorizonFrames.HorizonFrameResult]. */
    sealed interface StampOutcome

    /** Stamps the tab's file with the id the tab holds (a new one when it holds none). */
    fun stampTab(tab: AnalysisState): StampOutcome =
        tab.file?.let { withStampId(it, tab.systemId()) } ?: HorizonFrames.HorizonFrameResult.Unchanged

    /** Writes [id] into [file] when the file has no imaging-system id; a file that has one is left alone. */
    fun withStampId(file: File, id: String? = null): StampOutcome =
        runCatching {
            val content = ConfigFileUpdater.lenientJson.parseToJsonElement(file.readText()) as? JsonObject
                ?: return HorizonFrames.HorizonFrameResult.Partial("${file.name} is not a config, so it carries no imaging-system id.")
            if (content["imagingSystemId"] != null) return HorizonFrames.HorizonFrameResult.Unchanged
            file.writeText(JsonObject(content + ("imagingSystemId" to JsonPrimitive(id ?: randomId()))).toString())
            HorizonFrames.HorizonFrameResult.Resolved("${file.name} was given an imaging-system id.")
        }.getOrElse { HorizonFrames.HorizonFrameResult.Partial("${file.name} could not be given an imaging-system id (${it.message}).") }

    /**
     * The settings of each system that has an id, under that id, named as the system is; a scheme
     * still stored under the system's name moves to its id.
     */
    fun assignMissingIds(
        before: Map<String, ImagingSystemProcessing>,
        systems: Collection<ImagingSystemRef>,
    ): Map<String, ImagingSystemProcessing> =
        systems.mapNotNull { ref ->
            val id = ref.systemId ?: return@mapNotNull null
            val stored = before[id] ?: before[ProcessingSettingsStore.normalizeKey(ref.systemName)] ?: ImagingSystemProcessing()
            id to stored.copy(displayName = ref.systemName.ifBlank { null } ?: stored.displayName)
        }.toMap()
}
