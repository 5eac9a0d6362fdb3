/*
 * Holds Compose-observable state for one image file and builds its post-row plan from the current
 * input and chosen metadata; with no choice made, the plan gets null metadata.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.FrameMetadataParser
import com.taldarix.nightfront.skymap.PostRowInput
import com.taldarix.nightfront.skymap.PostRowPlan
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.file.Path

// Observable per-file state: the file's input, the chosen info and two flags.
internal class ImageFile(val path: Path, initialInput: PostRowInput) {
    var inputState by mutableStateOf(initialInput)
    var choice by mutableStateOf<ImageFileInfo?>(null)
    var isReady by mutableStateOf(false)
    var isDirty by mutableStateOf(false)

    /**
     * Strips only the last extension, so "m31.fit.gz" gives "m31.fit"; a name with no dot is kept
     * whole.
     */
    internal val baseName: String
        get() = path.fileName.toString().substringBeforeLast('.')

    internal fun buildRecord(): PostRowPlan =
        FrameMetadataParser.planRow(inputState, choice?.metadata, baseName)
}
