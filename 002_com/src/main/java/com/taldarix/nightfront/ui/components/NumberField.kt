package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * A reusable numeric text field.
 *
 * Keeps a local string buffer so the user can type freely (including
 * intermediate states like "" or "3."). The parent is notified on every
 * keystroke. Use [BlurCommitNumberField] to commit only on blur.
 *
 * @param label       Field label shown above the input.
 * @param value       The current committed value as a display string.
 * @param modifier    Optional modifier for the text field.
 * @param enabled     Whether the field is interactive. Defaults to true.
 * @param tooltip     Optional help text for the label.
 * @param onCommit    Called with the new string on every change.
 */
@Composable
fun NumberField(
    label: String,
    value: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
    tooltip: String? = null,
    onCommit: (String) -> Unit,
) {
    // A new value from the parent replaces the local buffer; if the parent passes back the same
    // string, the typed text is kept.
    var text by remember(value) { mutableStateOf(value) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it; onCommit(it) },
        label = {
            HoverTip(tooltip) {
                Text(label)
            }
        },
        modifier = modifier,
        enabled = enabled,
        singleLine = true,
    )
}

/**
 * A text field that commits only when focus leaves (blur) or on IME Done.
 *
 * Use this for persistence-heavy or validation-heavy settings UI so the app
 * does not clamp/store partial values mid-typing.
 *
 * If [onCommitEdited] is provided, it is called instead of [onCommit] and
 * receives an "edited" flag. On blur the flag is true only when the user
 * changed the text during the focus session; on IME Done it is always true.
 *
 * @param label           Field label shown above the input.
 * @param canonicalValue  The committed string value that overwrites local
 *                        state on external change.
 * @param modifier        Optional modifier for the text field.
 * @param supportingText  Optional slot rendered under the field
 *                        (e.g. validation or help text).
 * @param enabled         Whether the field is interactive. Defaults to true.
 * @param resetToken      Token that, when changed, resets the local draft state.
 * @param tooltip         Optional help text for the label.
 * @param onCommitEdited  Optional variant receiving an "edited" boolean signal.
 * @param onCommit        Receives the text on commit when [onCommitEdited] is null.
 */
@Composable
fun BlurCommitNumberField(
    label: String,
    canonicalValue: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    supportingText: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    resetToken: Int = 0,
    tooltip: String? = null,
    onCommitEdited: ((String, Boolean) -> Unit)? = null,
    onCommit: (String) -> Unit,
) {
    // Keyed on both inputs: a new canonicalValue or a bumped resetToken discards the draft, and
    // resetToken lets a caller drop a draft even when canonicalValue stays the same.
    var text by remember(canonicalValue, resetToken) { mutableStateOf(canonicalValue) }
    // Not keyed, so it survives resets. onFocusChanged also reports the unfocused state when first
    // attached, and this guard keeps that from committing before the user ever focused the field.
    var wasFocused by remember { mutableStateOf(false) }
    // Shares the keys of text so a reset also clears the edited flag.
    var editedDuringFocus by remember(canonicalValue, resetToken) { mutableStateOf(false) }

    // Reads text at call time, so the latest draft is sent. IME Done passes true regardless of
    // edits.
    fun commit(edited: Boolean) {
        if (onCommitEdited != null) {
            onCommitEdited(text, edited)
        } else {
            onCommit(text)
        }
    }

    OutlinedTextField(
        value = text,
        onValueChange = { newText ->
            text = newText
            editedDuringFocus = true
        },
        label = {
            HoverTip(tooltip) {
                Text(label)
            }
        },
        modifier = modifier.onFocusChanged { state ->
            if (state.isFocused) {
                wasFocused = true
                // Each focus session starts unedited, so tabbing through the field reports edited
                // = false.
                editedDuringFocus = false
            } else if (wasFocused) {
                // Blur commits even when nothing was typed; callers passing only onCommit receive
                // the text on every blur after the first focus.
                commit(editedDuringFocus)
            }
        },
        supportingText = supportingText,
        enabled = enabled,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Decimal,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { commit(true) }),
        singleLine = true,
    )
}

/**
 * A minimal numeric field with a thin outline and no label.
 * Commits the value when the field loses focus or on IME Done.
 */
@Composable
fun CompactBlurCommitField(
    canonicalValue: String,
    modifier: Modifier = Modifier.width(120.dp),
    enabled: Boolean = true,
    resetToken: Int = 0,
    onCommit: (String) -> Unit,
) {
    var value by remember(canonicalValue, resetToken) { mutableStateOf(canonicalValue) }
    var wasFocused by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    // BasicTextField does not apply theme colors on its own, so the text color is set explicitly.
    val textStyle = MaterialTheme.typography.bodySmall.copy(
        color = MaterialTheme.colorScheme.onSurface,
    )
    // The outline turns primary only while focused.
    val borderColor = if (focused) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.outline
    }
    BasicTextField(
        value = value,
        onValueChange = { value = it },
        modifier = modifier
            .alpha(if (enabled) 1f else 0.5f)
            .onFocusChanged { state ->
                focused = state.isFocused
                if (state.isFocused) {
                    // Same first-attach guard as in BlurCommitNumberField.
                    wasFocused = true
                } else if (wasFocused) {
                    // Commits on every blur, edited or not. Done leaves focus in place, so a later
                    // blur commits again.
                    onCommit(value)
                }
            }
            .border(BorderStroke(1.dp, borderColor), RoundedCornerShape(4.dp))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        enabled = enabled,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Decimal,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onCommit(value) }),
        singleLine = true,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
    )
}
