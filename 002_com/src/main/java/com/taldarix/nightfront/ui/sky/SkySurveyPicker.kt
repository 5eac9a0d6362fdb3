/*
 * Shows a dialog for choosing, adding and removing the sky map's HiPS imagery surveys. The three
 * lookup paths (a registry hit, a URL and a folder) each end in a SurveySpec written to the shared
 * found state, which the dialog then offers to add. toSurveySpec turns a loader lookup outcome
 * into that form. Each write to the store made here is followed by changed(), which reloads the
 * loader's preferences. Search results and the status text live in hits and status, which are
 * handed to FindSurveyCoroutine.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.skymap.AddedSkySurvey
import com.taldarix.nightfront.skymap.HipsSurvey
import com.taldarix.nightfront.skymap.SurveyLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A survey read for adding: the [survey] and what the preferences keep of it ([added]), or why there is none ([problem]). */
internal class SurveySpec(val survey: HipsSurvey?, val added: AddedSkySurvey?, val problem: String?)

/**
 * Only Found yields both a survey and the form the preferences keep. The other two outcomes carry
 * just a message, and the Unavailable detail goes through SkyMapText.registryError first.
 */
internal fun toSurveySpec(outcome: SurveyLoader.LookupOutcome): SurveySpec = when (outcome) {
    is SurveyLoader.LookupOutcome.Found -> SurveySpec(outcome.properties, outcome.survey, null)
    is SurveyLoader.LookupOutcome.NotASurvey -> SurveySpec(null, null, outcome.reason)
    is SurveyLoader.LookupOutcome.Unavailable -> SurveySpec(null, null, SkyMapText.registryError(outcome.detail))
}

/**
 * The map imagery picker: the surveys the map can show, the chosen one drawn (its fallbacks under it) and the added
 * ones removable; Browse searches the HiPS registry ([FindSurveyCoroutine], a hit read by [ResolveCoroutine]), and a
 * survey is read by URL ([LoadSurveyCoroutine]) or from a folder ([PathLookupCoroutine]) to be added to my surveys.
 */
@Composable
internal fun SkySurveyPicker(loader: SkyVectorLoader, onDismiss: () -> Unit) {
    // Selecting, adding and removing all write to this store, while the list below is read from
    // the preferences state.
    val store = loader.environment
    val catalog = loader.getPreferencesState()
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // hits, status and found are held as MutableState objects rather than delegated vars, so the
    // coroutine classes can be handed them and write into them.
    val hits = remember { mutableStateOf(emptyList<HipsSurvey>()) }
    val status = remember { mutableStateOf<String?>(null) }
    var location by remember { mutableStateOf("") }
    val found = remember { mutableStateOf<SurveySpec?>(null) }
    // Called after every store write in this dialog.
    fun changed() = loader.reloadPreferences()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = SkySurveyPickerLambdas.closeDialogLambda) },
        title = { Text("Map imagery") },
        text = {
            Column(Modifier.width(520.dp).heightIn(max = 560.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val shown = catalog.selectedSurvey()
                // A failed read of the added list counts as nothing added, so no Remove buttons
                // appear and the dialog still draws. Only the ids are kept, for the membership
                // test below.
                val added = runCatching { store.preferences.added.orEmpty() }.getOrDefault(emptyList()).map { it.id }
                for (survey in catalog.orderedSurveys()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The radio is checked by comparing ids with the selected survey, and
                        // picking one writes the selection straight to the store.
                        RadioButton(survey.id == shown.id, { store.selectSurvey(survey.id); changed() })
                        Text(survey.title, style = MaterialTheme.typography.bodyMedium)
                        if (survey.nc) SkySurveyPickerLambdas.ncLambda()
                        if (survey.id in added) {
                            // Remove is offered only for surveys whose id is in the preferences'
                            // added list. Others get no such button.
                            TextButton(onClick = { store.removeSurvey(survey.id); changed() }, content = SkySurveyPickerLambdas.removeLambda)
                        }
                    }
                }
                SkySurveyPickerLambdas.browseMoreSurveysLambda()
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(query, { query = it }, Modifier.width(300.dp), singleLine = true)
                    // The query goes to the search as typed, without trimming, unlike the URL
                    // below. Each click launches a new coroutine.
                    OutlinedButton(onClick = { scope.launch { FindSurveyCoroutine(loader, query, hits, status)(this) } }, content = SkySurveyPickerLambdas.searchLambda)
                }
                for (hit in hits.value) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(hit.title, Modifier.width(340.dp), style = MaterialTheme.typography.bodySmall)
                        // Resolving a hit writes its SurveySpec to found, replacing any earlier
                        // one.
                        TextButton(onClick = { scope.launch { ResolveCoroutine(loader, hit, found)(this) } }, content = SkySurveyPickerLambdas.addLambda)
                    }
                }
                SkySurveyPickerLambdas.addByUrlLambda()
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(location, { location = it }, Modifier.width(300.dp), singleLine = true)
                    // Leading and trailing spaces are trimmed before the location is read.
                    OutlinedButton(onClick = { scope.launch { LoadSurveyCoroutine(loader, location.trim(), found)(this) } }, content = SkySurveyPickerLambdas.readLambda)
                    // The folder lookup runs on Dispatchers.IO, and its outcome is converted here
                    // with toSurveySpec. The URL and hit paths write found themselves.
                    OutlinedButton(onClick = {
                        chooseFolder("Choose the folder of a HiPS survey (it holds a properties file)", null) { path ->
                            scope.launch { found.value = toSurveySpec(withContext(Dispatchers.IO) { PathLookupCoroutine(loader, path)(this) }) }
                        }
                    }, content = SkySurveyPickerLambdas.chooseFolderLambda)
                }
                found.value?.let { spec ->
                    val survey = spec.survey
                    val keep = spec.added
                    // The add row needs both the survey and its kept form. For example, a
                    // NotASurvey outcome leaves both null, so only the red reason below is drawn.
                    if (survey != null && keep != null) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(survey.title, style = MaterialTheme.typography.bodyMedium)
                            // Adding also selects the new survey and clears found, so the add row
                            // goes away after one click.
                            OutlinedButton(onClick = {
                                store.addSurvey(keep.id, keep)
                                store.selectSurvey(keep.id)
                                found.value = null
                                changed()
                            }, content = SkySurveyPickerLambdas.addToMySurveysLambda)
                        }
                    }
                    spec.problem?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
                // The status text from the last search, shown at the bottom of the dialog.
                status.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}
