package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a survey by URL through the loader's settings, then stores the
 * converted result in [target].
 */
internal class LoadSurveyCoroutine(
    private val loader: SkyVectorLoader,
    private val surveyId: String,
    private val target: MutableState<SurveySpec?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val outcome =
            withContext(Dispatchers.IO) {
                loader.settings.resolveByUrl(surveyId)
            }
        target.value = toSurveySpec(outcome)
    }
}
