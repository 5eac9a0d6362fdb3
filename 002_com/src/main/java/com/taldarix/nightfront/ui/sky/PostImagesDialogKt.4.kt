/*
 * Renders a dialog body that either explains there is nothing to post or shows a table of editable
 * rows, one per image, followed by a footer with a pending count and a finish button.
 * PostImagesDialog picks the body from the PostRowInput variant. PostsView draws HeaderRow above
 * the rows, and both read column widths from the shared headers and spacings lists by index. Each
 * row edit replaces image.inputState with a modified copy instead of mutating it. The target menus
 * also offer a refresh entry that sends a file name to the onChange callback passed down from
 * PostImagesDialog.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldarix.nightfront.skymap.PostRowInput
import com.taldarix.nightfront.skymap.PostSystem

@Composable
internal fun PostImagesDialog(
    images: List<ImageFile>,
    systems: List<PostSystem>,
    input: PostRowInput,
    title: String,
    folder: java.nio.file.Path,
    onChange: (String) -> Unit,
    onDone: () -> Unit,
) {
    // Names is matched by equality as a single value, while Posts is a class that carries
    // firstRow, the offset for the row numbers.
    when (input) {
        PostRowInput.Names -> NamesView(title)
        is PostRowInput.Posts -> PostsView(images, systems, folder, input.firstRow, onChange)
    }
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Counts images whose post.result is still null. For example, 5 images with 2 results show
        // "3 to go" and the button reads Stop. At 0 the hint is hidden and the button reads Done,
        // and both labels call the same onDone.
        val remaining = images.count { it.post.result == null }
        if (remaining > 0) {
            Text("$remaining to go", color = Color.Gray, modifier = Modifier.padding(end = 12.dp))
        }
        Button(onClick = onDone) { Text(if (remaining == 0) "Done" else "Stop") }
    }
}

@Composable
private fun NamesView(title: String) {
    Text(
        "All $title in this folder are already posted, and none carries any " +
            "catalog reference to post as a new row.",
    )
    Spacer(Modifier.height(16.dp))
    // The title also forms the file name, so a title of "frames" shows "frames.tsv".
    Text(
        "Click ${title}.tsv for a PixInsight list, or use the export buttons in the Posted panel.",
    )
}

@Composable
private fun PostsView(
    images: List<ImageFile>,
    systems: List<PostSystem>,
    folder: java.nio.file.Path,
    firstRow: Int,
    onChange: (String) -> Unit,
) {
    // The folder is shown through the Path's string form, next to the mark file name taken from
    // TGO.
    Text("Post to ${TGO.markFile} in $folder")
    Spacer(Modifier.height(10.dp))
    // The horizontal scroll wraps both the header and the rows, so they scroll sideways together.
    // Only the inner column scrolls vertically, which keeps the header in view.
    Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
        Column(modifier = Modifier.background(Color(245, 245, 245))) {
            HeaderRow()
            Column(modifier = Modifier.verticalScroll(rememberScrollState()).width(171.dp)) {
                // The displayed number is i + firstRow, so firstRow 12 labels the rows 12., 13.,
                // and so on.
                images.forEachIndexed { i, image ->
                    PostRowView(image, i + firstRow, systems, onChange)
                    Divider()
                }
            }
        }
    }
}

@Composable
private fun HeaderRow() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each header is paired with the width at the same index in spacings. The two lists must
        // keep the same order, and spacings must have at least as many entries as headers, or the
        // lookup throws.
        for ((i, header) in headers.withIndex()) {
            Text(
                header, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                maxLines = 1,
                modifier = Modifier.width(spacings[i]).padding(horizontal = 2.dp),
            )
        }
    }
}

@Composable
private fun PostRowView(
    image: ImageFile,
    index: Int,
    systems: List<PostSystem>,
    onChange: (String) -> Unit,
) {
    // True only when the input has no parsed coordinates but does have both ra and dec values.
    val isRaDec = image.input.coordinates == null &&
        image.input.ra != null && image.input.dec != null

    Row(verticalAlignment = Alignment.CenterVertically) {
        // The first five cells use spacings[0] to spacings[4], so they line up with the matching
        // HeaderRow columns.
        Text("$index.", fontSize = 10.sp, color = Color.Gray,
            modifier = Modifier.width(spacings[0]).padding(horizontal = 2.dp))
        coordinatesView(image)
        Box(Modifier.width(spacings[2]).padding(horizontal = 2.dp)) {
            // With coordinates in the header an object name is still expected, so a blank one is flagged.
            HintField(
                value = image.inputState.objectName,
                onValueChange = { image.inputState = image.inputState.copy(objectName = it) },
                placeholder = if (isRaDec) "RA/Dec in header" else "e.g. M 31, or leave blank",
                isError = isRaDec && image.inputState.objectName.isBlank(),
            )
        }
        // RA and Dec share column 3, and weight(1f) on each splits its width evenly. Neither field
        // is ever flagged as an error.
        Box(Modifier.width(spacings[3]).padding(horizontal = 2.dp)) {
            Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                HintField(
                    value = image.inputState.ra,
                    onValueChange = { image.inputState = image.inputState.copy(ra = it) },
                    placeholder = "RA h m s",
                    isError = false,
                    modifier = Modifier.weight(1f),
                    enabled = true,
                )
                HintField(
                    value = image.inputState.dec,
                    onValueChange = { image.inputState = image.inputState.copy(dec = it) },
                    placeholder = "Dec \u00b0 \u2032 \u2033",
                    isError = false,
                    modifier = Modifier.weight(1f),
                    enabled = true,
                )
            }
        }
        Box(Modifier.width(spacings[4]).padding(horizontal = 2.dp)) {
            HintField(
                value = image.inputState.rigText,
                onValueChange = { image.inputState = image.inputState.copy(rigText = it) },
                placeholder = "free text",
                isError = false,
            )
        }
        // Passing false means each row shows only the single ▽ menu. A pick from it overwrites
        // both rigText and system.
        targetMenus(image, systems, false, onChange)
        catalogFields(image)
        monthPickers(image)
    }
}

@Composable
private fun coordinatesView(image: ImageFile) {
    // Falls back to "." when coordinates are null. maxLines 1 with softWrap false keeps the title
    // on one line inside the spacings[1] width.
    Text(
        image.input.coordinates?.displayTitle ?: ".",
        fontSize = 10.sp, fontFamily = FontFamily.Monospace,
        maxLines = 1,
        softWrap = false,
        modifier = Modifier.width(spacings[1]).padding(horizontal = 2.dp),
    )
}

@Composable
private fun HintField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isError: Boolean = false,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Draws a single-line field 22dp tall, with a pink background when isError is set and a
    // transparent one otherwise.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = true,
        modifier = modifier.height(22.dp)
            .background(if (isError) Color(255, 150, 150) else Color.Transparent),
        decorationBox = { inner ->
            Box {
                // The placeholder is drawn only while value is empty and before inner(), so the
                // input text sits on top and typing hides the hint.
                if (value.isEmpty()) {
                    Text(placeholder, fontSize = 10.sp, color = Color.Gray)
                }
                inner()
            }
        },
    )
}

@Composable
private fun catalogFields(image: ImageFile) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.padding(horizontal = 2.dp)) {
        // The shown value comes from capturedFromText(image), while edits go to
        // inputState.capturedFromText. What appears after an edit therefore depends on what that
        // function returns.
        HintField(
            value = capturedFromText(image),
            onValueChange = { image.inputState = image.inputState.copy(capturedFromText = it) },
            placeholder = "IC/NGC", modifier = Modifier.width(68.dp),
        )
        HintField(
            value = capturedToText(image),
            onValueChange = { image.inputState = image.inputState.copy(capturedToText = it) },
            placeholder = "size", modifier = Modifier.width(68.dp),
        )
    }
}

@Composable
private fun monthPickers(image: ImageFile) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.padding(horizontal = 2.dp)) {
        // Both pickers get the image's input month as the title and a lambda that reads the
        // current inputState, so each composition shows the latest selection.
        monthMenu(
            title = image.input.captureMonth,
            hasDate = image.input.hasDate,
            selection = { image.inputState.captureMonth },
            select = { image.inputState = image.inputState.copy(captureMonth = it) },
            help = "Month the frame was shot",
        )
        monthMenu(
            title = image.input.publishMonth,
            hasDate = image.input.hasDate,
            selection = { image.inputState.publishMonth },
            select = { image.inputState = image.inputState.copy(publishMonth = it) },
            help = "Month the page was posted",
        )
    }
}

@Composable
private fun monthMenu(
    title: MonthField,
    hasDate: Boolean,
    selection: () -> MonthField,
    select: (MonthField) -> Unit,
    help: String,
) {
    // Each monthMenu call keeps its own remembered expanded flag, so the two pickers open
    // independently.
    var expanded by remember { mutableStateOf(false) }
    val current = selection()
    // Shows a dash when activeCode returns null. The text turns red when
    // MonthCodec.isOverridden(title, current) is true, and it only opens the menu when hasDate is
    // set.
    Text(
        MonthCodec.activeCode(current) ?: "—",
        fontSize = 10.sp,
        color = if (MonthCodec.isOverridden(title, current)) Color.Red else Color.Black,
        modifier = Modifier.width(32.dp).height(22.dp).background(Color.White)
            .clickable(enabled = hasDate) { expanded = true },
    )
    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
        // Lists every TGO.Month value. Picking one stores a new MonthField with only actual set
        // and closes the menu.
        for (month in TGO.Month.values()) {
            val code = MonthCodec.code(month)
            DropdownMenuItem(onClick = { select(MonthField(actual = code)); expanded = false }) {
                // Only the entry equal to title.actual gets a name suffix from TGO.monthNames, and
                // a missing name leaves empty parentheses.
                val suffix = if (month == title.actual) " (${TGO.monthNames[month] ?: ""})" else ""
                Text("$code$suffix")
            }
        }
    }
}

@Composable
private fun targetMenus(
    image: ImageFile,
    systems: List<PostSystem>,
    isSplit: Boolean,
    onChange: (String) -> Unit,
) {
    // In split mode this appends the system to targets with plain list addition, so duplicates are
    // kept. Otherwise it sets system and replaces any free text in rigText with the system name.
    fun chosen(system: PostSystem) {
        image.inputState = if (isSplit) {
            image.inputState.copy(targets = image.inputState.targets + system)
        } else {
            image.inputState.copy(rigText = system.name, system = system)
        }
    }
    Row {
        systemMenu(if (isSplit) "+" else "▽", systems, isSplit, { system -> chosen(system) }, onChange)
        if (isSplit) {
            // The remove menu filters out every targets entry equal to the picked system, not just
            // the first.
            systemMenu("−", systems, isSplit, { system ->
                image.inputState = image.inputState.copy(
                    targets = image.inputState.targets.filter { it != system },
                )
            }, onChange)
        }
    }
}

@Composable
private fun systemMenu(
    label: String,
    systems: List<PostSystem>,
    isSplit: Boolean,
    onPick: (PostSystem) -> Unit,
    onChange: (String) -> Unit,
) {
    // Each systemMenu instance keeps its own expanded flag, so the + and − menus open separately.
    var expanded by remember { mutableStateOf(false) }
    Text(
        label,
        fontSize = 10.sp, color = Color.Red,
        modifier = Modifier.width(16.dp).clickable { expanded = true },
    )
    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
        // An empty list shows a single item that does nothing, but the refresh entry below is
        // still offered.
        if (systems.isEmpty()) {
            DropdownMenuItem(onClick = {}) { Text("(no targets)") }
        } else if (isSplit) {
            for ((i, system) in systems.withIndex()) {
                DropdownMenuItem(onClick = { onPick(system); expanded = false }) {
                    Text("${system.name} (RA ${decimalText(system.ra)})")
                }
                // In split mode a divider follows the item at index size / 2. With 5 systems that
                // is index 2, after the third item, and with 1 system it comes right after the
                // only item.
                if (i == systems.size / 2) Divider()
            }
        } else {
            for (system in systems) {
                DropdownMenuItem(onClick = { onPick(system); expanded = false }) {
                    Text("${system.name} (RA ${decimalText(system.ra)})")
                }
            }
        }
        Divider()
        // Sends WaypointCodec.waypointFile to onChange, the callback the dialog received from its
        // caller, and then closes the menu.
        DropdownMenuItem(onClick = { onChange(WaypointCodec.waypointFile) ; expanded = false }) {
            Text("Refresh from ${WaypointCodec.waypointFile}")
        }
    }
}

/**
 * Column titles in display order, paired by index with spacings in HeaderRow.
 */
internal val headers =
    listOf("#", "Input", "Object name / Image title", "RA, Dec", "Free text",
        "Target", "IC/NGC", "size", "obs", "girl")

/**
 * Row cells use entries 0 to 4 directly. The target, catalog and month cells set their own fixed
 * widths instead of reading the later entries.
 */
internal val spacings = listOf(8.dp, 82.dp, 86.dp, 145.dp, 121.dp, 30.dp, 72.dp, 74.dp, 35.dp, 35.dp)
