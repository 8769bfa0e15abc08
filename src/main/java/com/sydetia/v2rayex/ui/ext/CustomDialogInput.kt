/*
 * Shows a modal dialog with a title, an HTML-formatted message, one single-line text field and up
 * to three text buttons. The field's text lives in local state, seeded from `input` with the
 * cursor at the end. Each edit is filtered by length and, optionally, by digits-only and a numeric
 * range before it is stored. The positive button hands the current text to its callback. When the
 * dialog is not forced, back presses and taps outside go to the negative callback.
 */
package com.sydetia.v2rayex.ui.ext

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.sydetia.v2rayex.ui.theme.backgroundColor1
import com.sydetia.v2rayex.ui.theme.foregroundColor1

/**
 * Each button appears only when both its label and its callback are non-null. No callback closes
 * the dialog by itself: it stays on screen for as long as the caller keeps composing this
 * function, so callbacks must change the caller's state to hide it.
 */
@Suppress("DuplicatedCode")
@Composable
fun DialogInput(
    input: String,
    isForceDialog: Boolean = false,
    isForceNumber: Boolean = false,
    isForceNumberMax: Int = 0,
    message: String,
    negativeColor: Color = com.sydetia.v2rayex.ui.theme.negativeColor,
    negativeText: String? = null,
    neutralColor: Color = com.sydetia.v2rayex.ui.theme.neutralColor,
    neutralText: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onNeutralClick: (() -> Unit)? = null,
    onPositiveClick: ((String) -> Unit)? = null,
    positiveColor: Color = com.sydetia.v2rayex.ui.theme.positiveColor,
    positiveText: String? = null,
    title: String,
) {
    // Remembered so the same requester stays attached to the text field's modifier across
    // recompositions, which lets the effect below focus that field.
    val focusRequester = remember { FocusRequester() }

    // 非强制对话框时，关闭请求按取消处理
    val updatedOnDismissRequest = remember(
        isForceDialog,
        onNegativeClick,
    ) {
        { if (!isForceDialog && onNegativeClick != null) onNegativeClick() }
    }

    // With usePlatformDefaultWidth off, the card can span the window minus its 16dp side padding.
    // In forced mode, back and outside taps are disabled, and the dismiss handler above is a no-op
    // even if a dismiss request still arrives.
    Dialog(
        onDismissRequest = updatedOnDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = !isForceDialog,
            dismissOnClickOutside = !isForceDialog,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // 首次显示时自动聚焦输入框
        LaunchedEffect(Unit) {
            // Effects run after composition, so the field's focusRequester modifier is attached by
            // the time this runs. Keyed on Unit, it fires once each time the dialog content enters
            // composition, not on every recomposition.
            focusRequester.requestFocus()
        }

        // A 95% opaque background lets a little of the screen behind show through the card.
        val cardColors = CardDefaults.cardColors(
            containerColor = backgroundColor1.copy(alpha = 0.95f),
            contentColor = foregroundColor1
        )

        Card(
            modifier = Modifier
                .padding(horizontal = (16.dp))
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape((16.dp)),
            colors = cardColors,
            border = BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant
            ),
        ) {
            Column(
                modifier = Modifier
                    .padding((16.dp))
            ) {
                // Keyed on input, so passing a new input from the caller discards the user's edits
                // and restarts from that value. The cursor starts after the last character; "abc"
                // gives selection 3.
                val inputState = remember(input) {
                    mutableStateOf(
                        TextFieldValue(
                            input,
                            TextRange(input.length)
                        )
                    )
                }

                // 标题
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With softWrap off, the title breaks only at explicit newlines, and anything
                    // past two lines or too wide is cut with an ellipsis.
                    Text(
                        text = title,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 2
                    )
                }

                VSpacer()

                // 内容
                Text(
                    text = AnnotatedString.fromHtml(
                        message,
                    ),
                    fontSize = (14.sp)
                )

                VSpacer()

                // 自定义输入框
                val primaryColor = MaterialTheme.colorScheme.primary
                // The border is applied before the padding, so it is drawn around the 16dp inner
                // gap rather than touching the text.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(
                            width = 1.dp,
                            color = primaryColor,
                            shape = RoundedCornerShape((8.dp))
                        )
                        .padding((16.dp)),
                ) {
                    val textColor = MaterialTheme.colorScheme.primary
                    // The field is controlled: what the user types is shown only if onValueChange
                    // writes it into inputState, so an edit the filter rejects leaves the old text
                    // on screen.
                    BasicTextField(
                        value = inputState.value,
                        onValueChange = remember(
                            isForceNumber,
                            isForceNumberMax,
                            inputState,
                        ) {
                            { input ->
                                val text = input.text
                                // all() returns true for an empty string, so clearing the field
                                // passes this check.
                                val isNumeric = if (isForceNumber) text.all {
                                    it.isDigit()
                                } else true
                                // An edit longer than 64 characters, or one containing a non-digit
                                // in numeric mode, is dropped completely rather than trimmed.
                                if (text.length <= 64 && isNumeric) {
                                    // The range clamp applies only in numeric mode with a positive
                                    // maximum and non-empty text. Empty text falls to the plain
                                    // assignment, so the user can clear the field before typing a
                                    // new number.
                                    if (isForceNumber
                                        && isForceNumberMax > 0
                                        && text.isNotEmpty()
                                    ) {
                                        // Digit strings too large for Int give null and therefore
                                        // 0, so they fail the range check just like "0". With max
                                        // 100, "150" and "0" become "100", while "007" parses to 7
                                        // and is kept as typed, leading zeros included.
                                        val value = text.toIntOrNull() ?: 0
                                        if (value in 1..isForceNumberMax) {
                                            inputState.value = input
                                        } else {
                                            // The out-of-range text is replaced by the maximum,
                                            // and the cursor moves to its end. With max 100, the
                                            // selection is set to 3.
                                            inputState.value = input.copy(
                                                isForceNumberMax.toString(),
                                                selection = TextRange(
                                                    isForceNumberMax.toString().length
                                                ),
                                            )
                                        }
                                    } else {
                                        // Reached in text mode, when the maximum is 0 or less, or
                                        // when the text is empty.
                                        inputState.value = input
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester),
                        textStyle = TextStyle(
                            color = textColor,
                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = when (isForceNumber) {
                                // This only selects the soft keyboard layout. The digit filter in
                                // onValueChange is what actually keeps other characters out.
                                true -> KeyboardType.Number
                                false -> KeyboardType.Text
                            }
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(
                            MaterialTheme.colorScheme.primary
                        ),
                    )
                }

                HLSpacer()

                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.End
                ) {

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The click goes straight to the caller's callback and does not dismiss
                        // the dialog.
                        if (negativeText != null && onNegativeClick != null) {
                            TextButton(
                                onClick = onNegativeClick
                            ) {
                                Text(
                                    text = negativeText,
                                    textDecoration = TextDecoration.Underline,
                                    color = negativeColor,
                                )
                            }
                        }

                        // The gap depends only on the two labels, not on the callbacks, so it is
                        // added even when one of the two buttons is hidden because its callback is
                        // null.
                        if (negativeText != null && positiveText != null) {
                            VLSpacer()
                        }

                        if (positiveText != null && onPositiveClick != null) {
                            // The lambda reads inputState.value when it is clicked, not when it is
                            // built, so the callback receives the latest edited text. Keying on
                            // inputState rebuilds it after a new input resets that state.
                            val onPositiveClickAction = remember(
                                onPositiveClick,
                                inputState,
                            ) {
                                { onPositiveClick(inputState.value.text) }
                            }
                            TextButton(
                                onClick = onPositiveClickAction
                            ) {
                                Text(
                                    text = positiveText,
                                    color = positiveColor,
                                    textDecoration = TextDecoration.Underline,
                                )
                            }
                        }

                    }
                    // Placed in the outer column instead of the row, so the neutral button sits on
                    // its own line, centred below the other two.
                    if (neutralText != null && onNeutralClick != null) {
                        TextButton(
                            modifier = Modifier
                                .align(alignment = Alignment.CenterHorizontally),
                            onClick = onNeutralClick,
                        ) {
                            Text(
                                text = neutralText,
                                color = neutralColor,
                                textDecoration = TextDecoration.Underline,
                            )
                        }
                    }
                }

            }
        }
    }

}
