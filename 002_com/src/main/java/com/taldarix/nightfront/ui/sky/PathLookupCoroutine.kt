package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.SurveyLoader
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/** Resolves a survey from a folder path through the loader's settings. */
internal class PathLookupCoroutine(
    private val loader: SkyVectorLoader,
    private val path: Path,
) : suspend (CoroutineScope) -> SurveyLoader.LookupOutcome {
    /**
     * There is no context switch here, so the folder resolve runs in whatever context the caller
     * uses.
     */
    override suspend fun invoke(scope: CoroutineScope): SurveyLoader.LookupOutcome =
        loader.settings.resolveByFolder(path)
}
