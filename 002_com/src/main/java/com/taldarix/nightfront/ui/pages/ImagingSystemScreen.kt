/*
 * Edits one tab's ConfigTargets as the Imaging system screen. Most fields write through
 * config.edit, which replaces the session with a copy, while the filter wheel and exposure
 * variants are edited in local snapshot lists. Each of those two lists is mirrored both ways: one
 * effect rebuilds the list when the config's definitions change from outside, and a snapshotFlow
 * writes local edits back only when they differ. loadConfig and loadHorizon turn any exception
 * into a message shown in the error colour and return null on success, which clears the previous
 * message.
 */
package com.taldarix.nightfront.ui.pages

import com.taldarix.nightfront.ui.ScreenState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.app.SessionConfig
import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.ui.common.HintTooltip
import com.taldarix.nightfront.ui.jsonFilter
import com.taldarix.nightfront.ui.openFile
import java.io.File
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.platform.LocalFocusManager
import com.taldarix.nightfront.app.ExposureVariantConfig
import com.taldarix.nightfront.app.FilterDefinitionConfig
import com.taldarix.nightfront.app.VariantFilterConfig
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.ui.FilterExposure
import com.taldarix.nightfront.ui.PlannedMosaic
import com.taldarix.nightfront.ui.screens.VariantItemRow
import androidx.compose.material3.TextButton
import com.taldarix.nightfront.model.FilterRole
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.ui.FileTypeFilter
import com.taldarix.nightfront.ui.components.NumberField
import com.taldarix.nightfront.ui.AstroBinLinks
import com.taldarix.nightfront.ui.FilterState
import com.taldarix.nightfront.ui.components.SegmentedTabRow
import com.taldarix.nightfront.ui.screens.FilterSlotRenderer
import com.taldarix.nightfront.ui.screens.ImagingSystemComposables

/**
 * The Imaging system section: the system's name (also the tab's label), telescope and camera,
 * "Load Config…" to read this tab's config from a file, how low the rig can point (Min Altitude or a
 * custom horizon file), the filter wheel and the exposure variants (edited in place), and the Moon
 * profiles and exposure templates the config holds.
 */
@Composable
fun ImagingSystemScreen(tab: ScreenState) {
    val config = tab.model
    val session = config.session
    // Keyed on config, so an error from one config is dropped when the tab shows another.
    var loadError by remember(config) { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The name is assigned on the config directly, not through edit like the fields below.
        OutlinedTextField(
            config.name,
            { config.name = it },
            label = { Text("Imaging System Name") },
            supportingText = { Text("Identifies this rig (telescope + camera) — also its tab label") },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each keystroke replaces the session with a copy carrying the new telescope or camera
            // name.
            OutlinedTextField(session.telescopeName, { v -> config.edit { it.copy(telescopeName = v) } }, label = { Text("Telescope") })
            OutlinedTextField(session.cameraName, { v -> config.edit { it.copy(cameraName = v) } }, label = { Text("Camera") })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            HintTooltip("Read this tab's config from a file") {
                OutlinedButton(onClick = {
                    val start = config.file?.parentFile ?: AppPreferencesStore.load().lastConfigDir?.let(::File)
                    openFile("Load Config", start, jsonFilter) { loadError = loadConfig(config, it) }
                }) { Text("Load Config…") }
            }
            loadError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
        HorizonSection(config)
        FiltersSection(config)
        NamesRow("Moon profiles", session.moonProfiles.map { it.name })
        NamesRow("Exposure templates", session.exposureTemplates.map { it.name })
        VariantsSection(config)
    }
}

/**
 * How low the rig can point: Min Altitude, or a custom horizon (a .hrz or .txt file of azimuth and
 * altitude pairs) that replaces it; "Reload" reads the same file again and "Clear" drops it.
 */
@Composable
private fun HorizonSection(config: ConfigTargets) {
    // criteria is read once per composition; the buttons below use the horizon seen at that time.
    val criteria = config.session.criteria
    val horizon = criteria.horizon
    var message by remember(config) { mutableStateOf<String?>(null) }
    // Text that does not parse as a Double is ignored: "abc" leaves the minimum altitude
    // unchanged, and "25" sets it to 25.0.
    NumberField(
        label = "Min Altitude (°)",
        value = criteria.minAltitudeDeg.toString(),
        modifier = Modifier.width(200.dp),
        onCommit = { text -> text.toDoubleOrNull()?.let { v -> config.edit { it.copy(criteria = it.criteria.copy(minAltitudeDeg = v)) } } },
    )
    ImagingSystemComposables.horizonHintLambda()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = {
            openFile("Load Horizon", horizon?.sourcePath?.let { File(it).parentFile }, horizonFilter) { message = loadHorizon(config, it) }
        }, content = ImagingSystemComposables.loadHrzButtonLambda)
        OutlinedButton(
            onClick = { message = horizon?.sourcePath?.let { loadHorizon(config, File(it)) } },
            enabled = horizon?.sourcePath != null,
            content = ImagingSystemComposables.reloadButtonLambda,
        )
        OutlinedButton(
            onClick = { config.edit { it.copy(criteria = it.criteria.copy(horizon = null)) }; message = null },
            enabled = horizon != null,
            content = ImagingSystemComposables.clearButton2Lambda,
        )
        horizon?.let {
            // Shows the file name or "(no file)", the point count and the altitude range to one
            // decimal in the default locale; a range of 12.0 to 34.56 shows as 12.0–34.6°.
            Text(
                "Custom horizon: ${it.sourcePath?.let { p -> File(p).name } ?: "(no file)"}, ${it.points.size} points, %.1f–%.1f°".format(it.minAltitudeDeg, it.maxAltitudeDeg),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    message?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}

/**
 * The open dialog accepts .hrz and .txt files only.
 */
private val horizonFilter = FileTypeFilter("Horizon file", "hrz", "txt")

/** Reads the horizon [file] into [config]'s criteria; returns why it could not, or null. */
internal fun loadHorizon(config: ConfigTargets, file: File): String? = try {
    // The file's path is passed as the source path, which is what Reload reads again later.
    val profile = HorizonProfile.parse(file.readText(), file.path)
    // The edit runs only after parsing succeeds, so a failed read or parse leaves the criteria as
    // they were; the message falls back to the exception's class name when it has no message.
    config.edit { it.copy(criteria = it.criteria.copy(horizon = profile)) }
    null
} catch (e: Exception) {
    "Could not read ${file.name}: ${e.message ?: e::class.simpleName}"
}

/** Reads [file] into [config]; returns why it could not, or null. */
internal fun loadConfig(config: ConfigTargets, file: File): String? = try {
    // The bytes are read once and used both for decoding and for loadFromBytes below.
    val bytes = file.readBytes()
    // Kotlin's String(ByteArray) decodes as UTF-8; a decoding failure throws before applySession,
    // so the session is not replaced.
    config.applySession(ConfigTargets.solver.decodeFromString(SessionConfig.serializer(), String(bytes)))
    config.loadFromBytes(file, bytes)
    // The file joins the recent files only after the session was applied and the bytes loaded.
    AppPreferencesStore.addRecentFile(file)
    null
} catch (e: Exception) {
    "Could not load ${file.name}: ${e.message ?: e::class.simpleName}"
}

@Composable
private fun NamesRow(label: String, names: List<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, Modifier.width(160.dp), style = MaterialTheme.typography.labelLarge)
        // An empty list shows "none", and so does a list whose names are all empty, since joining
        // [""] gives "".
        Text(names.joinToString(", ").ifEmpty { "none" }, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The filter wheel: its slots in order (↑/↓ to match the wheel, ✕ to remove, "+ Add Filter"), and the
 * selected slot's name, role, colour and AstroBin filter. A slot's note is its colour hex and its
 * limit its AstroBin filter number; every change is written to the config's filter definitions.
 */
@Composable
private fun FiltersSection(config: ConfigTargets) {
    val focusManager = LocalFocusManager.current
    val defs = config.session.filterDefinitions
    // The local slot list is built from the config's definitions once per config; selection index
    // -1 means no slot is selected.
    val filters = remember(config) { defs.map(::filterState).toMutableStateList() }
    val selected = remember(config) { mutableStateOf(-1) }
    var message by remember(config) { mutableStateOf<String?>(null) }
    // A config read from a file replaces the slots; edits here go back to the config.
    LaunchedEffect(defs) {
        // Equality with the local list's mapped definitions is checked first, so an edit made here
        // that comes back through the config does not reset the slots or the selection.
        if (filters.map(::definition) != defs) { filters.clear(); filters.addAll(defs.map(::filterState)); selected.value = -1 }
    }
    LaunchedEffect(filters) {
        // snapshotFlow emits whenever the snapshot state read while mapping changes, and the
        // config is written only when the result differs, so the two effects do not feed each
        // other endlessly.
        snapshotFlow { filters.map(::definition) }.collect { d -> if (d != config.session.filterDefinitions) config.edit { it.copy(filterDefinitions = d) } }
    }
    Text("Filters", style = MaterialTheme.typography.labelLarge)
    ImagingSystemComposables.wheelOrderHintLambda()
    val renderer = FilterSlotRenderer(filters, focusManager, selected, filters)
    LazyColumn(Modifier.heightIn(max = 320.dp)) {
        items(filters.size) { index -> with(renderer) { renderSlot(index) } }
    }
    OutlinedButton(onClick = {
        filters.add(FilterState("", FilterRole.BROADBAND, null))
        selected.value = filters.lastIndex
    }, content = ImagingSystemComposables.addFilterButtonLambda)
    // getOrNull returns null for -1 or for an index past the end after a removal, and then the
    // editor below is not drawn.
    val filter = filters.getOrNull(selected.value) ?: return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(filter.name, { filter.name = it }, label = ImagingSystemComposables.nameLabel2Lambda, singleLine = true)
        // The note is stored trimmed, with blank text as null; typing only spaces therefore stores
        // null and the field shows empty.
        OutlinedTextField(filter.note.orEmpty(), { filter.note = it.trim().ifEmpty { null } }, label = ImagingSystemComposables.colorHexLabelLambda, singleLine = true)
    }
    // Role labels are the enum names lowercased with the first letter capitalised, so BROADBAND
    // shows as "Broadband".
    SegmentedTabRow(FilterRole.entries, filter.filter, { filter.filter = it }, { it.name.lowercase().replaceFirstChar(Char::uppercase) })
    // The raw text is kept apart from the stored number so invalid input stays visible while it is
    // typed; it restarts from the slot's value when another slot is selected.
    var astroBinText by remember(filter) { mutableStateOf(filter.limit?.toString().orEmpty()) }
    val input = AstroBinLinks.parseFilter(astroBinText)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            astroBinText,
            { text ->
                astroBinText = text
                // A parsed id is stored, blank text clears the stored id, and invalid text leaves
                // the last valid id in place.
                when (val parsed = AstroBinLinks.parseFilter(text)) {
                    is AstroBinLinks.FilterInput.Id -> filter.limit = parsed.id
                    AstroBinLinks.FilterInput.Blank -> filter.limit = null
                    is AstroBinLinks.FilterInput.Invalid -> Unit
                }
            },
            label = ImagingSystemComposables.astroBinFilterLabelLambda,
            placeholder = ImagingSystemComposables.filterPageLabelLambda,
            isError = input is AstroBinLinks.FilterInput.Invalid,
            supportingText = (input as? AstroBinLinks.FilterInput.Invalid)?.let { { Text(it.message) } },
            singleLine = true,
        )
        // The returned value is shown below in the error colour when it is non-null.
        OutlinedButton(onClick = { message = AstroBinLinks.openFilterExplorer() }, content = ImagingSystemComposables.findOnAstroBinButtonLambda)
    }
    message?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}

/**
 * The field pairing here (colour hex to note, AstroBin id to limit) must mirror definition below;
 * otherwise the comparison at the effect above never matches and the slots keep being rebuilt.
 */
private fun filterState(d: FilterDefinitionConfig) = FilterState(d.name, d.role, d.colorHex, d.astrobinFilterId)

private fun definition(f: FilterState) = FilterDefinitionConfig(f.name, f.filter, f.note, f.limit)

/**
 * The exposure variants: each a name and its per-filter exposure overrides, listed by VariantItemRow
 * (✕ removes one), with "+ Add Variant" and the selected variant's name and overrides; every change
 * is written to the config's variants.
 */
@Composable
private fun VariantsSection(config: ConfigTargets) {
    val defs = config.session.exposureVariants
    // Works like the filter slots: the list is built once per config, and -1 means no variant is
    // selected.
    val variants = remember(config) { defs.map(::plannedVariant).toMutableStateList() }
    val selected = remember(config) { mutableStateOf(-1) }
    LaunchedEffect(defs) {
        // Rebuilds only when the config's variants differ from the local list, so edits made here
        // do not reset the selection.
        if (variants.map(::variantConfig) != defs) { variants.clear(); variants.addAll(defs.map(::plannedVariant)); selected.value = -1 }
    }
    LaunchedEffect(variants) {
        // Writes back only when the mapped variants differ from the config's.
        snapshotFlow { variants.map(::variantConfig) }.collect { d -> if (d != config.session.exposureVariants) config.edit { it.copy(exposureVariants = d) } }
    }
    Text("Variants", style = MaterialTheme.typography.labelLarge)
    val row = VariantItemRow(variants, selected, variants)
    LazyColumn(Modifier.heightIn(max = 240.dp)) {
        items(variants.size) { index -> row(this, index) }
    }
    OutlinedButton(onClick = {
        variants.add(PlannedMosaic(""))
        selected.value = variants.lastIndex
    }, content = ImagingSystemComposables.addVariantButtonLambda)
    val variant = variants.getOrNull(selected.value) ?: return
    OutlinedTextField(variant.name, { variant.name = it }, label = ImagingSystemComposables.variantNameLabelLambda, singleLine = true)
    // The filter choices for each override come from the config's filter definitions, so they
    // follow the Filters section above.
    val filterNames = config.session.filterDefinitions.map { it.name }
    // Iterates a copy, so a removal through the button below does not change the list being
    // walked; each row's index is fixed when the row is composed.
    variant.items.toList().forEachIndexed { i, item ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            SegmentedTabRow(filterNames, item.filter, { item.filter = it }, { it })
            // The typed text is kept per item so that partial or invalid input stays in the field.
            var seconds by remember(item) { mutableStateOf(item.exposureSeconds.toString()) }
            OutlinedTextField(
                seconds,
                { text -> seconds = text; text.toIntOrNull()?.let { item.exposureSeconds = it } },
                Modifier.width(160.dp),
                label = { Text("Exposure (s)") },
                supportingText = ImagingSystemComposables.wholeSecondsHintLambda,
                singleLine = true,
            )
            TextButton(onClick = { variant.items.removeAt(i) }, content = ImagingSystemComposables.closeVariantButtonLambda)
        }
    }
    OutlinedButton(onClick = {
        variant.items.add(FilterExposure(filterNames.firstOrNull() ?: FilterType.DEFAULT.wire, 300))
    }, content = ImagingSystemComposables.addFilterOverrideButtonLambda)
}

/**
 * Filter types are stored in the local list by their wire name, and variantConfig maps them back
 * through FilterType.fromName.
 */
private fun plannedVariant(v: ExposureVariantConfig) =
    PlannedMosaic(v.name).apply { items.addAll(v.filters.map { FilterExposure(it.type.wire, it.exposureSeconds) }) }

private fun variantConfig(v: PlannedMosaic) =
    ExposureVariantConfig(v.name, v.items.map { VariantFilterConfig(FilterType.fromName(it.filter), it.exposureSeconds) })
