@file:Suppress("UNCHECKED_CAST")

package com.taldarix.nightfront.ui.sky

import androidx.compose.d.aS
import androidx.compose.d.at
import androidx.compose.d.bO
import androidx.compose.d.d_2
import androidx.compose.d.n
import androidx.compose.d.q
import androidx.compose.e.e_2
import androidx.compose.e.r
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.skymap.MosaicPlan
import com.taldarix.nightfront.skymap.SkySurvey
import com.taldarix.nightfront.ui.FrameEntry
import com.taldarix.nightfront.ui.sky.FrameRow
import com.taldarix.nightfront.ui.FrameStatus

// Row with the "Overlap" label and its editable value inside MosaicControls.
private fun renderMosaicOverlap(
    mosaic: MosaicPlan,
    enabled: Boolean,
    state: FramePaneState,
    composer: n,
    changed: Int
) {
    q.a(composer, "C356@19180L375:FramePane.kt#xn4nk4")
    // Rendering runs only when composer.a accepts the low bits of changed; otherwise the else
    // branch calls composer.n() and nothing is emitted.
    if (composer.a((changed and 3) != 2, changed and 1)) {
        if (q.b()) {
            q.a(-1812444629, changed, -1, "com.taldarix.nightfront.ui.sky.MosaicControls.<anonymous> (FramePane.kt:356)")
        }
        val verticalAlignment = e_2.a.k()
        val horizontalArrangement = androidx.compose.b.f.a.a.a(androidx.compose.e.x.h.d(4)) as androidx.compose.b.f.a.d
        // Worked example: 432 shr 3 is 54; masked with 0xe it gives 6 and with 0x70 it gives 48,
        // so 6 or 48 = 54 is passed to the measure policy.
        val rowChanged = 432
        q.a(
            composer, 844473419,
            "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo"
        )
        val modifier: r = r.b
        val measurePolicy = androidx.compose.b.f.aq.a(
            horizontalArrangement, verticalAlignment, composer,
            (0xe and (rowChanged shr 3)) or (0x70 and (rowChanged shr 3))
        )
        q.a(
            composer, -1159599143,
            "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L416:Layout.kt#80mrfh"
        )
        val compositeKeyHash = androidx.compose.d.i.c(composer, 0).hashCode()
        val localMap = composer.t()
        val materialized = androidx.compose.e.m.a(composer, modifier)
        val factory = androidx.compose.e.o.h.a.a()
        q.a(
            composer, -553112988,
            "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
        )
        // When composer.a() is not a d_2, androidx.compose.d.i.a() is called before any node work.
        if (composer.a() !is d_2<*>) {
            androidx.compose.d.i.a()
        }
        composer.o()
        // When composer.b() is true the node is built from factory; otherwise composer.p() runs
        // and factory is never invoked.
        if (composer.b()) {
            composer.a(factory)
        } else {
            composer.p()
        }
        val updater = bO.c(composer)
        bO.a(updater, measurePolicy, androidx.compose.e.o.h.a.e())
        bO.a(updater, localMap, androidx.compose.e.o.h.a.d())
        bO.b(updater, compositeKeyHash, androidx.compose.e.o.h.a.f())
        bO.a(updater, androidx.compose.e.o.h.a.g())
        bO.a(updater, materialized, androidx.compose.e.o.h.a.c())
        q.a(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
        q.a(
            composer, 2123668285,
            "C357@19344L10,357@19298L67,358@19436L109,358@19378L167:FramePane.kt#xn4nk4"
        )
        androidx.compose.material3.aK.a(
            "Overlap", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
            false, 0, 0, null, androidx.compose.material3.G.a.b(composer, 6).l(), composer, 6, 0, 131070
        )
        // mosaic must be a MosaicPlan.Camera here; any other MosaicPlan subtype makes this cast
        // throw ClassCastException.
        val overlapText = NumberText.format((mosaic as MosaicPlan.Camera).getOverlap())
        q.a(composer, 1731077692, "CC(remember):FramePane.kt#9igjgp")
        // `or` rather than `||`, so both composer.c calls are made on every pass even when the
        // first is already true.
        val invalid = composer.c(mosaic) or composer.c(state)
        // The stored callback is reused only when neither mosaic nor state changed and the cached
        // value is not n.a.a(); otherwise a new lambda is stored.
        val cached = composer.s()
        val onCommit: Any?
        if (!invalid && cached !== n.a.a()) {
            onCommit = cached
        } else {
            val created: (String) -> Unit = { text -> commitOverlap(mosaic, state, text) }
            composer.a(created)
            onCommit = created
        }
        q.a(composer)
        CommitField(overlapText, enabled, onCommit as (String) -> Unit, composer, 0)
        // These closing calls, with composer.q() among them, pair in reverse order with the
        // content, Row content, ReusableComposeNode, Layout and Row openings above; dropping or
        // moving one unbalances them.
        q.a(composer)
        q.a(composer)
        composer.q()
        q.a(composer)
        q.a(composer)
        q.a(composer)
        if (q.b()) {
            q.c()
        }
    } else {
        composer.n()
    }
}

private fun selectMosaic(state: FramePaneState, mosaic: MosaicPlan) {
    // Turns the mosaic off for the current selection; the cast requires a MosaicPlan.Camera.
    state.setMosaic(MosaicSelector.select(mosaic as MosaicPlan.Camera, false, state.getSelection()))
}

private fun renderMosaicOff(
    mosaicOn: Boolean,
    state: FramePaneState,
    mosaic: MosaicPlan,
    enabled: Boolean,
    composer: n,
    changed: Int
) {
    q.a(composer, "C365@19728L78,365@19668L176:FramePane.kt#xn4nk4")
    if (composer.a((changed and 3) != 2, changed and 1)) {
        if (q.b()) {
            q.a(-1136752020, changed, -1, "com.taldarix.nightfront.ui.sky.MosaicControls.<anonymous> (FramePane.kt:365)")
        }
        // The Off chip is selected exactly when mosaicOn is false, so at most one of the two chips
        // is selected.
        val selected = !mosaicOn
        q.a(composer, -1496995718, "CC(remember):FramePane.kt#9igjgp")
        val invalid = composer.c(state) or composer.c(mosaic)
        val cached = composer.s()
        val onClick: Any?
        if (!invalid && cached !== n.a.a()) {
            onClick = cached
        } else {
            val created: () -> Unit = { selectMosaic(state, mosaic) }
            composer.a(created as Any)
            onClick = created
        }
        q.a(composer)
        androidx.compose.material3.s.a(
            selected, onClick as () -> Unit, ComposableSingletons.mosaicOffLabel(), null, enabled,
            null, null, null, null, null, null, null, composer, 384, 0, 4072
        )
        if (q.b()) {
            q.c()
        }
    } else {
        composer.n()
    }
}

private fun selectMosaicOn(state: FramePaneState, mosaic: MosaicPlan) {
    // Same as selectMosaic but turns the mosaic on.
    state.setMosaic(MosaicSelector.select(mosaic as MosaicPlan.Camera, true, state.getSelection()))
}

private fun renderMosaicOn(
    mosaicOn: Boolean,
    state: FramePaneState,
    mosaic: MosaicPlan,
    enabled: Boolean,
    composer: n,
    changed: Int
) {
    q.a(composer, "C368@19955L77,368@19896L173:FramePane.kt#xn4nk4")
    if (composer.a((changed and 3) != 2, changed and 1)) {
        if (q.b()) {
            q.a(-461059411, changed, -1, "com.taldarix.nightfront.ui.sky.MosaicControls.<anonymous> (FramePane.kt:368)")
        }
        // The On chip mirrors the Off chip: selected exactly when mosaicOn is true.
        val selected = mosaicOn
        q.a(composer, -696460198, "CC(remember):FramePane.kt#9igjgp")
        val invalid = composer.c(state) or composer.c(mosaic)
        val cached = composer.s()
        val onClick: Any?
        if (!invalid && cached !== n.a.a()) {
            onClick = cached
        } else {
            val created: () -> Unit = { selectMosaicOn(state, mosaic) }
            composer.a(created as Any)
            onClick = created
        }
        q.a(composer)
        androidx.compose.material3.s.a(
            selected, onClick as () -> Unit, ComposableSingletons.mosaicOnLabel(), null, enabled,
            null, null, null, null, null, null, null, composer, 384, 0, 4072
        )
        if (q.b()) {
            q.c()
        }
    } else {
        composer.n()
    }
}

// Recomposition entry point for MosaicControls.
private fun restartMosaicControls(state: FramePaneState, changed: Int, composer: n, recomposeChanged: Int) {
    MosaicControls(state, composer, aS.a(changed or 1))
}

private fun stepDown(onChange: (Int) -> Unit, value: Int) {
    // No lower bound is applied; Int.MIN_VALUE - 1 wraps to Int.MAX_VALUE.
    onChange(value - 1)
}

private fun stepUp(onChange: (Int) -> Unit, value: Int) {
    // No upper bound is applied; Int.MAX_VALUE + 1 wraps to Int.MIN_VALUE.
    onChange(value + 1)
}

// Recomposition entry point for Stepper.
private fun restartStepper(
    value: Int,
    enabled: Boolean,
    onChange: (Int) -> Unit,
    changed: Int,
    composer: n,
    recomposeChanged: Int
) {
    Stepper(value, enabled, onChange, composer, aS.a(changed or 1))
}

// Keyboard action: commit the edited text, then show the current value again.
private fun commitOnImeAction(
    onCommit: (String) -> Unit,
    value: String,
    textState: at<String>,
    scope: androidx.compose.b.l.B
) {
    // Order matters: the edited text is committed first and only then replaced by value; swapping
    // them would commit value instead of the edit.
    onCommit(fieldText(textState))
    setFieldText(textState, value)
}

// Commits the edited text when the field loses focus.
private fun commitOnFocusLost(
    onCommit: (String) -> Unit,
    focusedState: at<Boolean>,
    textState: at<String>,
    focusState: androidx.compose.e.f.I
) {
    // Commits only on a change from focused to unfocused, so repeated unfocused events do not
    // commit again.
    if (hadFocus(focusedState) && !focusState.isFocused()) {
        onCommit(fieldText(textState))
    }
    // Records the current focus so the next call can detect that change.
    setHadFocus(focusedState, focusState.isFocused())
}

private fun updateFieldText(textState: at<String>, text: String) {
    setFieldText(textState, text)
}

// Recomposition entry point for CommitField.
private fun restartCommitField(
    value: String,
    enabled: Boolean,
    onCommit: (String) -> Unit,
    changed: Int,
    composer: n,
    recomposeChanged: Int
) {
    CommitField(value, enabled, onCommit, composer, aS.a(changed or 1))
}

private fun selectBroadband(surveyState: SurveyState) {
    surveyState.selectSurvey(SkySurvey.BROADBAND.surveyId)
}

private fun renderBroadbandChip(surveyId: String, surveyState: SurveyState, composer: n, changed: Int) {
    q.a(composer, "C421@22439L48,421@22368L159:FramePane.kt#xn4nk4")
    if (composer.a((changed and 3) != 2, changed and 1)) {
        if (q.b()) {
            q.a(-1115903060, changed, -1, "com.taldarix.nightfront.ui.sky.BandSwitch.<anonymous> (FramePane.kt:421)")
        }
        // Selection is decided by comparing survey ids, not by chip state.
        val selected = surveyId == SkySurvey.BROADBAND.surveyId
        q.a(composer, 1358985980, "CC(remember):FramePane.kt#9igjgp")
        // The callback depends only on surveyState; it is rebuilt only when that changes or the
        // cached value is n.a.a().
        val invalid = composer.c(surveyState)
        val cached = composer.s()
        val onClick: Any?
        if (!invalid && cached !== n.a.a()) {
            onClick = cached
        } else {
            val created: () -> Unit = { selectBroadband(surveyState) }
            composer.a(created as Any)
            onClick = created
        }
        q.a(composer)
        androidx.compose.material3.s.a(
            selected, onClick as () -> Unit, ComposableSingletons.broadbandLabel(), null, false,
            null, null, null, null, null, null, null, composer, 384, 0, 4088
        )
        if (q.b()) {
            q.c()
        }
    } else {
        composer.n()
    }
}

private fun selectNarrowband(surveyState: SurveyState) {
    surveyState.selectSurvey(SkySurvey.NARROWBAND.surveyId)
}

private fun renderNarrowbandChip(surveyId: String, surveyState: SurveyState, composer: n, changed: Int) {
    q.a(composer, "C424@22655L49,424@22583L162:FramePane.kt#xn4nk4")
    if (composer.a((changed and 3) != 2, changed and 1)) {
        if (q.b()) {
            q.a(727555413, changed, -1, "com.taldarix.nightfront.ui.sky.BandSwitch.<anonymous> (FramePane.kt:424)")
        }
        val selected = surveyId == SkySurvey.NARROWBAND.surveyId
        q.a(composer, -898914682, "CC(remember):FramePane.kt#9igjgp")
        val invalid = composer.c(surveyState)
        val cached = composer.s()
        val onClick: Any?
        if (!invalid && cached !== n.a.a()) {
            onClick = cached
        } else {
            val created: () -> Unit = { selectNarrowband(surveyState) }
            composer.a(created as Any)
            onClick = created
        }
        q.a(composer)
        androidx.compose.material3.s.a(
            selected, onClick as () -> Unit, ComposableSingletons.narrowbandLabel(), null, false,
            null, null, null, null, null, null, null, composer, 384, 0, 4088
        )
        if (q.b()) {
            q.c()
        }
    } else {
        composer.n()
    }
}

// Recomposition entry point for FramePane.
private fun restartFramePane(model: FramePaneModel, changed: Int, composer: n, recomposeChanged: Int) {
    FramePane(model, composer, aS.a(changed or 1))
}

private fun statusOf(frame: FrameEntry?): FrameStatus {
    // Both a null frame and a null status fall back to FrameStatus.Unknown.
    return frame?.getStatus() ?: FrameStatus.Unknown
}

private fun clearMessage(state: FramePaneState) {
    state.setMessage(null)
}

private fun openDialog(dialogState: at<Boolean>) {
    setDialogOpen(dialogState, true)
}

private fun renderFrameAction(row: FrameRow, dialogState: at<Boolean>, composer: n, changed: Int) {
    q.a(composer, "C462@24959L24,462@24895L116:FramePane.kt#xn4nk4")
    if (composer.a((changed and 3) != 2, changed and 1)) {
        if (q.b()) {
            q.a(-560336303, changed, -1, "com.taldarix.nightfront.ui.sky.FrameCard.<anonymous>.<anonymous> (FramePane.kt:462)")
        }
        // The action is enabled only for frames whose isEditable() is true.
        val enabled = row.getFrame().isEditable()
        q.a(composer, -1612272535, "CC(remember):FramePane.kt#9igjgp")
        // Unlike the other callbacks this one has no keys: once stored it is reused, even if
        // dialogState changes.
        val cached = composer.s()
        val onClick: Any?
        if (cached === n.a.a()) {
            val created: () -> Unit = { openDialog(dialogState) }
            composer.a(created as Any)
            onClick = created
        } else {
            onClick = cached
        }
        q.a(composer)
        androidx.compose.material3.j.b(
            onClick as () -> Unit, null, enabled, null, null, null, null, null, null,
            ComposableSingletons.frameActionLabel(), composer, 805306374, 506
        )
        if (q.b()) {
            q.c()
        }
    } else {
        composer.n()
    }
}

// Closes the dialog and shows the frame's note, if it has one.
private fun confirmFrameDialog(frame: FrameEntry, dialogState: at<Boolean>, state: FramePaneState) {
    // The dialog is closed first; a frame without a note leaves the current message unchanged.
    setDialogOpen(dialogState, false)
    frame.getNote()?.let { state.setMessage(it) }
}

private fun dismissDialog(dialogState: at<Boolean>) {
    setDialogOpen(dialogState, false)
}

// Recomposition entry point for FrameCard.
private fun restartFrameCard(
    state: FramePaneState,
    row: FrameRow,
    slot: FrameSlot,
    selected: Boolean,
    modifier: r,
    changed: Int,
    composer: n,
    recomposeChanged: Int
) {
    FrameCard(state, row, slot, selected, modifier, composer, aS.a(changed or 1))
}

// Recomposition entry point for FrameWriteButtons.
private fun restartFrameWriteButtons(state: FramePaneState, row: FrameRow, changed: Int, composer: n, recomposeChanged: Int) {
    FrameWriteButtons(state, row, composer, aS.a(changed or 1))
}

// Starts renaming, prefilled with the catalog object's name.
private fun startRename(state: FramePaneState) {
    val catalogObject: CatalogObject? = state.getCatalogObject()
    // A missing catalog object or a null name both give an empty draft.
    val name = catalogObject?.getName() ?: ""
    // The draft is set before renaming is switched on, so renaming never starts with the previous
    // draft.
    state.setNameDraft(name)
    state.setRenaming(true)
}

private fun renderRenameButton(state: FramePaneState, composer: n, changed: Int) {
    q.a(composer, "C512@27409L257,512@27392L302:FramePane.kt#xn4nk4")
    if (composer.a((changed and 3) != 2, changed and 1)) {
        if (q.b()) {
            q.a(-1255301499, changed, -1, "com.taldarix.nightfront.ui.sky.FrameWriteButtons.<anonymous>.<anonymous> (FramePane.kt:512)")
        }
        q.a(composer, 541071142, "CC(remember):FramePane.kt#9igjgp")
        val invalid = composer.c(state)
        val cached = composer.s()
        val onClick: Any?
        if (!invalid && cached !== n.a.a()) {
            onClick = cached
        } else {
            val created: () -> Unit = { startRename(state) }
            composer.a(created as Any)
            onClick = created
        }
        q.a(composer)
        androidx.compose.material3.j.a(
            onClick as () -> Unit, null, false, null, null, null, null, null, null,
            ComposableSingletons.renameLabel(), composer, 805306368, 510
        )
        if (q.b()) {
            q.c()
        }
    } else {
        composer.n()
    }
}

private fun writeFrame(row: FrameRow, state: FramePaneState) {
    // Only Failure and Pending set a message; any other result leaves the message unchanged.
    when (val result = FrameWriter.write(row, state)) {
        is WriteResult.Failure -> state.setMessage(result.getMessage())
        is WriteResult.Pending -> state.setMessage(result.getMessage())
    }
}

private fun renderWriteButton(row: FrameRow, state: FramePaneState, composer: n, changed: Int) {
    q.a(composer, "C521@27820L262,521@27803L305:FramePane.kt#xn4nk4")
    if (composer.a((changed and 3) != 2, changed and 1)) {
        if (q.b()) {
            q.a(1715634455, changed, -1, "com.taldarix.nightfront.ui.sky.FrameWriteButtons.<anonymous>.<anonymous> (FramePane.kt:521)")
        }
        q.a(composer, -542729027, "CC(remember):FramePane.kt#9igjgp")
        // Rebuilt when either row or state changes, so the write always targets the current row.
        val invalid = composer.c(row) or composer.c(state)
        val cached = composer.s()
        val onClick: Any?
        if (!invalid && cached !== n.a.a()) {
            onClick = cached
        } else {
            val created: () -> Unit = { writeFrame(row, state) }
            composer.a(created as Any)
            onClick = created
        }
        q.a(composer)
        androidx.compose.material3.j.a(
            onClick as () -> Unit, null, false, null, null, null, null, null, null,
            ComposableSingletons.writeLabel(), composer, 805306368, 510
        )
        if (q.b()) {
            q.c()
        }
    } else {
        composer.n()
    }
}

private fun clearFrame(state: FramePaneState) {
    state.reset()
}
