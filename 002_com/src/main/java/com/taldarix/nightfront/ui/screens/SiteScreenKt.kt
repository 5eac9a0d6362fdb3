/*
 * Lays out the site-editing page as one vertically scrolling column: banners, an optional site
 * list, then a row with the site fields on the left and the climate section on the right, then the
 * forecast and site-library sections. Each field reads its value from the AnalysisState on every
 * recomposition and sends edits straight back through that state's methods, so this screen holds
 * no copy of site data. Only two pieces of visual state live here: whether the API key is shown,
 * and the latest coordinate warning. The same ForecastSourceBinding goes to both the source picker
 * and the forecast section.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.forecast.ForecastSourceBinding
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.DialogMessages
import com.taldarix.nightfront.ui.components.DmsSexagesimalFields
import com.taldarix.nightfront.ui.components.HeroHeading
import com.taldarix.nightfront.ui.components.NumberField
import com.taldarix.nightfront.ui.components.SiteLibraryDropdown
import com.taldarix.nightfront.ui.components.SiteLibraryControls

private val monthNames = listOf(
    "Jan",
    "Feb",
    "Mar",
    "Apr",
    "May",
    "Jun",
    "Jul",
    "Aug",
    "Sep",
    "Oct",
    "Nov",
    "Dec",
)

@Composable
fun SiteScreen(
    state: AnalysisState,
    forecastBinding: ForecastSourceBinding,
) {
    // Kept across recompositions by remember, but reset to hidden whenever SiteScreen leaves and
    // re-enters composition.
    var apiKeyVisible by remember { mutableStateOf(false) }
    // Both coordinate field groups write into this one slot, so it shows only the most recent
    // message from either; null hides the warning line.
    var coordinateWarning by remember { mutableStateOf<String?>(null) }
    // Read once per recomposition; the size checks below all use this same list.
    val sites = state.dZ()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each entry becomes its own line, so an empty list adds nothing and takes no space.
        state.y().forEach { banner ->
            Text(
                text = banner,
                color = MaterialTheme.colorScheme.j,
                style = MaterialTheme.typography.l,
            )
        }

        // The list appears only with two or more sites. With zero or one site, the heading below
        // shows fixed text and the add button appears instead.
        if (sites.size >= 2) {
            drawSitesList(state, sites)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weights 0.45 and 0.55 split the row's width after the 16 dp spacing; on a 1000
            // dp wide row, that is about 443 dp on the left and 541 dp on the right.
            Column(
                modifier = Modifier.weight(0.45f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    HeroHeading(
                        text = if (sites.size >= 2) {
                            // Uses the name from the first site whose g() is true. If no site
                            // matches, it falls back to the same value the text field below edits.
                            DialogMessages.siteLocation(
                                sites.firstOrNull { it.g() }?.b() ?: state.ae(),
                            )
                        } else {
                            "Site Location"
                        },
                        accent = false,
                    )
                    // The weighted spacer takes up all leftover width, which pushes the add button
                    // to the far end of the heading row.
                    Spacer(Modifier.weight(1f))
                    if (sites.size < 2) {
                        AddSiteButton(
                            state = state,
                            text = "+ Add a site…",
                        )
                    }
                }

                SiteLibraryDropdown(
                    state = state,
                    modifier = Modifier.fillMaxWidth(),
                )

                OutlinedTextField(
                    value = state.ae(),
                    onValueChange = { state.a(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = {},
                    singleLine = true,
                )

                // The latitude limit of 90 and longitude limit of 180 are passed to the field
                // group. Its hemisphere suffixes pick the sign: N/S here and E/W below.
                DmsSexagesimalFields(
                    value = state.af(),
                    onValueChange = { state.a(it) },
                    label = "Latitude",
                    maxAbsoluteDegrees = 90,
                    secondarySuffix = "N",
                    tertiarySuffix = "S",
                    onTextChange = { message -> coordinateWarning = message },
                )

                DmsSexagesimalFields(
                    value = state.ag(),
                    onValueChange = { state.b(it) },
                    label = "Longitude",
                    maxAbsoluteDegrees = 180,
                    secondarySuffix = "E",
                    tertiarySuffix = "W",
                    onTextChange = { message -> coordinateWarning = message },
                )

                // Echoes both coordinates as decimal degrees rounded to five places, about a metre
                // in latitude, so 51.4778 prints as 51.47780°. The decimal separator follows the
                // default locale.
                Text(
                    text = "%.5f°, %.5f°".format(state.af(), state.ag()),
                    color = MaterialTheme.colorScheme.f,
                    style = MaterialTheme.typography.l,
                )

                coordinateWarning?.let { warning ->
                    Text(
                        text = warning,
                        color = MaterialTheme.colorScheme.w,
                        style = MaterialTheme.typography.l,
                    )
                }

                // The value is rebuilt from state on every recomposition. Text the state does not
                // store therefore appears only as the state renders it.
                NumberField(
                    label = "Elevation (m)",
                    value = state.ah().toString(),
                    onValueChange = { state.b(it) },
                )

                ForecastSourceSection(
                    value = state.ai(),
                    onValueChange = { state.c(it) },
                )

                HeroHeading("Forecast Source")
                ForecastSourcePicker(state, forecastBinding)

                HeroHeading("Astrospheric API Key")
                // The key is masked with password dots until the trailing button flips
                // apiKeyVisible; only what is drawn changes, not the stored value.
                OutlinedTextField(
                    value = state.ak(),
                    onValueChange = { state.d(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("API key") },
                    singleLine = true,
                    visualTransformation = if (apiKeyVisible) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    trailingIcon = {
                        TextButton(
                            onClick = { apiKeyVisible = !apiKeyVisible },
                        ) {
                            Text(
                                text = if (apiKeyVisible) {
                                    "Hide"
                                } else {
                                    "Show"
                                },
                            )
                        }
                    },
                )
            }

            VerticalDivider()

            Column(
                modifier = Modifier.weight(0.55f),
            ) {
                SiteClimateSection(state)
            }
        }

        // The vertical padding adds 4 dp above and below each divider, on top of the column's 12
        // dp spacing.
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        HeroHeading("Forecast")
        ForecastSection(state, forecastBinding)

        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        HeroHeading("Sites Library")
        SiteLibraryControls(state)
    }
}
