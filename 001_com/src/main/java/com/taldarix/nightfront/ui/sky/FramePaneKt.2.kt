package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.DesktopPlannerProject
import com.taldarix.nightfront.mosaic.Workspace
import com.taldarix.nightfront.ui.components.InfoTip

private val frameGap: Dp = 0.dp

/**
 * Builds the [FrameTarget] for the config chosen under "Frame for": both actions,
 * the reasons they are disabled, and the chosen config's code and template.
 */
private fun FRsize(
    session: Workspace,
    rigPort: BandSwitchState,
    onAddToAsiair: DesktopPlannerProject?,
    configs: ConfigState,
): FrameTarget {
    val entry = onAddToAsiair?.let { FrameEntry(session, it) }
    // Both are lambdas, so the frame count and sky map are read when an action runs, not when this
    // target is built.
    val onFramed = { getFrameCount(rigPort) }
    val onAdded = { findSkyMap(rigPort, onAddToAsiair) }
    // When no config is chosen, both actions share this reason, and it takes precedence over the
    // plan gate, so PlanGate is only consulted once an entry exists.
    val noConfigReason =
        if (entry == null) "Frame this and Create planned target need a config chosen under Frame for." else null
    return FrameTarget(
        frameThis = { addObjectToFrame(rigPort, entry, onFramed, onAdded) },
        addToPlan = { removeObjectFromFrame(rigPort, entry, onFramed, onAdded) },
        frameDisabledReason = noConfigReason,
        addDisabledReason = noConfigReason ?: PlanGate.reason(configs),
        activeCode = onAddToAsiair?.app,
        frameTemplate = onAddToAsiair?.let { FrameTemplates.of(it) },
    )
}

// Key presses move the frame one step with the arrows and step it with the two other keys;
// only key-down events are handled, and only while a projection and a frame target exist.
private fun handleFrameKey(
    frame: FramePaneState,
    view: SkyView,
    key: Key,
    type: KeyEventType,
    fine: Boolean,
): Boolean {
    // Key-up and repeat-free release events return false so they stay unconsumed and other
    // handlers still see them.
    if (type != KeyEventType.KeyDown) {
        return false
    }
    val projection = view.projection ?: return false
    if (frame.target == null) {
        return false
    }
    when {
        // Up passes -1 and down passes +1 on the second axis, so that axis grows downward as on
        // screen.
        key == Key.DirectionLeft -> frame.nudge(projection, -1, 0, fine)
        key == Key.DirectionRight -> frame.nudge(projection, 1, 0, fine)
        key == Key.DirectionUp -> frame.nudge(projection, 0, -1, fine)
        key == Key.DirectionDown -> frame.nudge(projection, 0, 1, fine)
        // The two step keys are matched by raw key code rather than a Key constant; true and false
        // pick the step direction.
        key.keyCode == androidx.compose.e.j.b.b_2.a.U() -> frame.step(true, fine)
        key.keyCode == androidx.compose.e.j.b.b_2.a.V() -> frame.step(false, fine)
        else -> return false
    }
    // Returning true marks the event consumed; every unmatched key falls through to false above.
    return true
}

@Composable
private fun FrameBar(
    p: BandSwitchState,
    session: Workspace,
    hasGallery: Boolean,
    entries: List<FrameRow>,
    chosen: FrameRow?,
) {
    val view = p.view
    val frame = p.frame
    Row(
        modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InfoTip("Your images placed on the sky.") {
            SkyTab(view)
        }
        InfoTip("Your images as thumbnails, with the same filters.") {
            GalleryTab(view, hasGallery)
        }
        InfoTip(
            "Frame a target for one of your open configs: its camera field, or a mosaic grid, at NINA's conventions.",
        ) {
            Text("Frame for")
        }
        Spacer(Modifier.width(8.dp))
        // The weighted row gets only the width left after FrameActions is measured, and scrolls
        // sideways, so the actions stay visible when the menu and mosaic controls overflow.
        Row(
            modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FrameForMenu(p, session, entries, chosen)
            Spacer(Modifier.width(8.dp))
            MosaicControls(frame)
        }
        FrameActions(p)
    }
}

@Composable
private fun FrameForMenu(
    p: BandSwitchState,
    session: Workspace,
    rows: List<FrameRow>,
    chosen: FrameRow?,
) {
    val frame = p.frame
    val view = p.view
    var expanded by remember { mutableStateOf(false) }
    Box {
        InfoTip("The config whose camera field is drawn. Only a config whose targets are loaded and which has been saved before can be framed for.") {
            FrameForButton(chosen, onOpen = { expanded = true })
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Choosing an item closes the menu the same way dismissing it does.
            FrameForItems(rows, frame, view, session, onChosen = { expanded = false })
        }
    }
}
