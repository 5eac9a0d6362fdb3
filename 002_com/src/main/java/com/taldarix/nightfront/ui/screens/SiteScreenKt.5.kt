package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.AppPrefs
import com.taldarix.nightfront.app.SiteConfig
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.DialogMessages
import com.taldarix.nightfront.ui.SaveMessages.PendingAction
import com.taldarix.nightfront.ui.components.HoverTip

@Composable
private fun keyToggleButton(expanded: MutableState<Boolean>) {
    // Each click flips the current value, so two clicks restore the original state.
    OutlinedButton(onClick = { expanded.value = !expanded.value }) {
        ToggleButtonText(expanded, this)
    }
}

@Composable
private fun keyToggleLabel(expanded: MutableState<Boolean>) {
    HoverTip("Show or hide the key") {
        keyToggleButton(expanded)
    }
}

/**
 * This first call omits the second argument. applySiteChange later repeats the call for the same
 * key with true.
 */
private fun requestSiteSwitch(
    site: AnalysisState.Site,
    model: AnalysisState,
    switchConfirm: MutableState<Pair<PendingAction, String>?>,
    saveMessage: MutableState<String?>,
) {
    reportSaveResult(
        switchConfirm,
        saveMessage,
        PendingAction.SWITCH,
        site.storageKey,
        model.flipActiveSitePreserveHome(site.storageKey),
    )
}

// Asks for confirmation when the site has a center to offer, otherwise reports directly.
private fun requestMakeHome(
    model: AnalysisState,
    site: AnalysisState.Site,
    pendingSite: MutableState<Pair<AnalysisState.Site, String>?>,
    saveMessage: MutableState<String?>,
) {
    // A null center skips the prompt and shows the form message at once.
    val introPoint = model.parseSiteCenter(site.storageKey)
    if (introPoint != null) {
        pendingSite.value = site to introPoint
    } else {
        saveMessage.value = model.siteFormFor(site.storageKey)
    }
}

/**
 * This first removal call omits the second argument. applySiteChange later repeats it with true
 * for a REMOVE action.
 */
private fun requestSiteRemoval(
    site: AnalysisState.Site,
    model: AnalysisState,
    switchConfirm: MutableState<Pair<PendingAction, String>?>,
    saveMessage: MutableState<String?>,
) {
    reportSaveResult(
        switchConfirm,
        saveMessage,
        PendingAction.REMOVE,
        site.storageKey,
        model.removeSavedSiteByKey(site.storageKey),
    )
}

private fun clearPendingSite(pendingSite: MutableState<Pair<AnalysisState.Site, String>?>) {
    pendingSite.value = null
}

@Composable
private fun makeHomeConfirmButton(
    saveMessage: MutableState<String?>,
    model: AnalysisState,
    site: AnalysisState.Site,
    pendingSite: MutableState<Pair<AnalysisState.Site, String>?>,
) {
    // Confirming shows the site form message and closes the prompt. Dismissing only closes the
    // prompt and leaves saveMessage untouched.
    OutlinedButton(
        onClick = {
            saveMessage.value = model.siteFormFor(site.storageKey)
            pendingSite.value = null
        },
        content = { SiteScreenComposables.MakeHomeButtonLambda(this) },
    )
}

@Composable
private fun makeHomeDismissButton(pendingSite: MutableState<Pair<AnalysisState.Site, String>?>) {
    OutlinedButton(
        onClick = { pendingSite.value = null },
        content = { SiteScreenComposables.DismissButtonLambda(this) },
    )
}

@androidx.compose.runtime.Composable
private fun siteListIcon(site: AnalysisState.Site) {
    Text(DialogMessages.makeHomePrompt(site.name))
}

@androidx.compose.runtime.Composable
private fun siteListText(visible: String) {
    Text(visible)
}

@androidx.compose.runtime.Composable
private fun siteListButton(visibleViaArg: () -> Unit) {
    OutlinedButton(onClick = visibleViaArg, content = { SiteScreenComposables.MakeHomeSecondButtonLambda(this) })
}

@androidx.compose.runtime.Composable
private fun siteListToggle(
    toggleLink: () -> Unit,
    site: AnalysisState.Site,
) {
    // Disabled for the default site, so it can never be removed from this button.
    Button(
        onClick = toggleLink,
        enabled = !site.isDefaultSite,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        content = { SiteScreenComposables.RemoveButtonLambda(this) },
    )
}

/** Non-interactive pill look (theme-safe). */
@Composable
private fun sitePill(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Any action other than REMOVE is treated as a switch. The prompt state is cleared before the
 * model call, and the result replaces any earlier save message.
 */
private fun applySiteChange(
    action: PendingAction,
    model: AnalysisState,
    siteKey: String,
    switchConfirm: MutableState<Pair<PendingAction, String>?>,
    saveMessage: MutableState<String?>,
) {
    switchConfirm.value = null
    saveMessage.value =
        if (action == PendingAction.REMOVE) {
            model.removeSavedSiteByKey(siteKey, true)
        } else {
            model.flipActiveSitePreserveHome(siteKey, true)
        }
}

private fun clearSiteValue(switchConfirm: MutableState<Pair<PendingAction, String>?>) {
    switchConfirm.value = null
}

@androidx.compose.runtime.Composable
private fun addSiteButtonText(text: String) {
    Text(text)
}

@Composable
private fun addSiteButton(
    savedConfigs: MutableState<List<SiteConfig>>,
    isDirty: MutableState<Boolean>,
    minimized: MutableState<Boolean>,
    label: String,
) {
    // Reloads configs from AppPrefs on every click, so the list reflects what is stored rather
    // than earlier in-memory edits.
    Button(
        onClick = {
            savedConfigs.value = AppPrefs.loadSiteConfigs()
            isDirty.value = false
            minimized.value = true
        },
    ) { addSiteButtonText(label) }
}

private fun hideSiteDialog(minimized: MutableState<Boolean>) {
    minimized.value = false
}

private fun openSiteForm(isDirty: MutableState<Boolean>) {
    isDirty.value = true
}

// No-op callback.
private fun emptyAction() {}

/**
 * Passing null applies no saved config. Like saveSite, it then resets minimized to false.
 */
private fun clearSiteConfig(
    model: AnalysisState,
    minimized: MutableState<Boolean>,
) {
    model.applySavedConfig(null)
    minimized.value = false
}

private fun closeSiteForm(isDirty: MutableState<Boolean>) {
    isDirty.value = false
}

@androidx.compose.runtime.Composable
private fun siteNameText(visible: SiteConfig) {
    // Blank or whitespace-only names fall back to a placeholder, so the row is never empty.
    Text(
        visible
            .name
            .takeIf { it.isNotBlank() } ?: "(unnamed site)",
    )
}

private fun saveSite(
    model: AnalysisState,
    site: SiteConfig,
    minimized: MutableState<Boolean>,
) {
    model.applySavedConfig(site)
    minimized.value = false
}
