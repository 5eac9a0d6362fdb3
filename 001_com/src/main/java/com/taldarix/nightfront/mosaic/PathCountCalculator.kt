/*
 * Adds the number of intake scan results for the first path to the number of images listed in the
 * second path.
 */
package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.processing.DefaultFileSizer
import com.taldarix.nightfront.processing.IntakeImporter

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

internal class PathCountCalculator(
    private val first: Path?,
    private val second: Path
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        // The first path must be non-null when this is invoked, or the !! throws.
        return IntakeImporter.scan(first!!, DefaultFileSizer).count() +
            IntakeImporter.listImages(second).size
    }
}
