package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.skymap.HipsSurvey as SkySurvey
import com.taldarix.nightfront.skymap.ValueLookup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Searches the imagery records for [query] and stores the matches in
 * [results], or a message in [status] when nothing matches or the lookup fails.
 */
internal class FindSurveyCoroutine(
    private val loader: SkyVectorLoader,
    private val query: String,
    private val results: MutableState<List<SkySurvey>>,
    private val status: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val lookup =
            withContext(Dispatchers.IO) {
                loader.imagery.searchRecords(query)
            }
        when (lookup) {
            is ValueLookup.Found -> {
                results.value = lookup.value
                // A successful search clears any earlier message, so an old error is not shown
                // beside the new results.
                status.value = null
            }

            // On no match or on failure, results keep their previous list and only status changes.
            ValueLookup.NotFound -> {
                status.value = "No image survey matches."
            }

            is ValueLookup.Unavailable -> {
                status.value = SkyMapText.registryError(lookup.detail)
            }
        }
    }
}
