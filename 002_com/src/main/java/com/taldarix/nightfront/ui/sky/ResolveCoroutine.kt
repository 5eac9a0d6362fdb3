package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.skymap.HipsSurvey as SkySurvey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a selected catalog survey by its id through the loader's settings,
 * then stores the converted result in [target].
 */
internal class ResolveCoroutine(
    private val loader: SkyVectorLoader,
    private val survey: SkySurvey,
    private val target: MutableState<SurveySpec?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val outcome =
            withContext(Dispatchers.IO) {
                loader.settings.resolveById(survey.id)
            }
        // This stores through setCatalogSpec, not the setUrlSpec used for URL lookups. The resolve
        // by id runs first in the Dispatchers.IO context.
        target.value = toSurveySpec(outcome)
    }
}
