/*
 * Shows a full-width modal dialog with a title, an HTML-formatted message, a five-line text field
 * capped at inputMax characters, and up to two buttons. The field's text lives in a TextFieldValue
 * state that is keyed on input, so a new input from the caller resets the field and puts the
 * cursor at its end. The field takes focus once the dialog content is composed. When isForceDialog
 * is false, back press or an outside tap runs onNegativeClick. The positive button passes the
 * current field text to onPositiveClick, and the dialog never closes itself.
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

import com.sydetia.v2rayex.ui.theme.BackgroundColor1
import com.sydetia.v2rayex.ui.theme.ForegroundColor1
import com.sydetia.v2rayex.ui.theme.NegativeColor
import com.sydetia.v2rayex.ui.theme.PositiveColor
import com.sydetia.v2rayex.ui.theme.SurfaceColor

/**
 * A button appears only when both its text and its callback are non-null. A null onNegativeClick
 * also makes back press and outside taps do nothing, even when isForceDialog is false, so the
 * dialog stays until the caller stops composing it.
 */
@Composable
fun DialogInputMultiline(
    input: String,
    inputMax: Int = 1000,
    isForceDialog: Boolean = false,
    message: String,
    negativeColor: Color = NegativeColor,
    negativeText: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onPositiveClick: ((String) -> Unit)? = null,
    positiveColor: Color = PositiveColor,
    positiveText: String? = null,
    title: String,
) {

    val focusRequester = remember { FocusRequester() }

    // The lambda is remembered on isForceDialog and onNegativeClick, so it is rebuilt with the
    // current values whenever either one changes.
    val dismiss = remember(isForceDialog, onNegativeClick) {
        {
            // 如果是强制对话框，则点击外部或返回键不关闭
            if (!isForceDialog && onNegativeClick != null) {
                onNegativeClick()
            }
        }
    }

    // The same flag is checked twice: the properties below stop the platform from raising dismiss
    // requests, and dismiss also ignores any request that still arrives. Turning off the platform
    // default width lets the card's fillMaxWidth span the screen.
    Dialog(
        onDismissRequest = dismiss, // 点击外部时如果不是强制对话框则调用负按钮回调
        properties = DialogProperties(
            dismissOnBackPress = !isForceDialog,
            dismissOnClickOutside = !isForceDialog,
            usePlatformDefaultWidth = false // 关键：**允许自定义宽度**
        )
    ) {
        // Runs once when the dialog's own content enters composition, after the focusRequester
        // modifier below is attached, so the text field takes focus on open.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }

        // The container uses 95% alpha, so whatever is behind the dialog shows through faintly.
        val cardColors = CardDefaults.cardColors(
            containerColor = BackgroundColor1.copy(alpha = 0.95f),
            contentColor = ForegroundColor1
        )

        val outlineColor = MaterialTheme.colorScheme.outlineVariant

        val cardBorderStroke = BorderStroke(1.dp, outlineColor)

        // Padding comes before fillMaxWidth, so the card fills the width left after the padding.
        // That makes the card the screen width minus 32 dp.
        val customCardModifier = Modifier
            .padding(horizontal = 16.dp) // Card 距离屏幕两侧的边距
            .fillMaxWidth()              // Card 宽度填充（受 usePlatformDefaultWidth=false 影响）
            .wrapContentHeight()         // Card 高度由内容决定

        Card(
            modifier = customCardModifier,
            shape = RoundedCornerShape(16.dp),
            colors = cardColors,
            border = cardBorderStroke
        ) {

            // --- 使用 Column 竖直排列 ---
            Column(
                modifier = Modifier.padding(16.dp)
            ) {

                // The state is rebuilt only when input changes. A new input from the caller
                // therefore discards the user's edits, while recompositions with the same input
                // keep them. TextRange(input.length) collapses the selection to the end, so input
                // "abc" puts the cursor at offset 3.
                val inputField = remember(input) {
                    mutableStateOf(
                        TextFieldValue(
                            input.toString(),
                            TextRange(input.length)
                        )
                    )
                }

                // --- 第一行：标题 ---
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Long titles are cut to two lines and end with an ellipsis.
                    Text(
                        text = title,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
                // --- 标题行 结束 ---

                VSpacer()

                // --- 第二行：消息内容 ---
                Text(
                    text = AnnotatedString.fromHtml(message),
                    fontSize = 14.sp,
                )

                VSpacer()

                // --- 第三行：输入框 ---

                // 边框
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.primary,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .padding(16.dp)
                ) {
                    // An edit longer than inputMax is rejected whole rather than truncated. For
                    // example, with inputMax 1000 and 990 characters present, pasting 20 more
                    // characters is dropped and the field keeps its 990. Keying on inputField
                    // makes the lambda write into the current state after an input reset.
                    val onValueChange = remember(inputMax, inputField) {
                        { textFieldValue: TextFieldValue ->
                            // 只接受不超过 inputMax 个字符的内容
                            if (textFieldValue.text.length <= inputMax) {
                                inputField.value = textFieldValue
                            }
                        }
                    }

                    // Because minLines and maxLines are both 5, the field always shows five lines
                    // of height. Text beyond that scrolls inside the field. The focusRequester
                    // modifier here is the target of the LaunchedEffect above.
                    BasicTextField(
                        value = inputField.value,
                        onValueChange = onValueChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester),
                        textStyle = TextStyle(
                            color = MaterialTheme.colorScheme.primary,
                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                        singleLine = false,
                        maxLines = 5,
                        minLines = 5,
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        decorationBox = { innerTextField ->
                            Box {
                                // --- Placeholder ---
                                // 当文本为空时显示 placeholder
                                if (inputField.value.text.isEmpty()) {
                                    // The placeholder is drawn first in the same Box, so the inner
                                    // text field sits on top of it. It is visible only while the
                                    // text is empty. Its text is fixed and does not come from any
                                    // parameter.
                                    Text(
                                        text = "10.0.0.0/8; 172.16.0.0/12; 192.168.0.0/16; 2401::1;...", // placeholder 内容
                                        style = TextStyle(
                                            color = SurfaceColor, // placeholder 颜色
                                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                                        )
                                    )
                                }
                                // --- Placeholder 结束 ---

                                // 渲染实际的 TextField 内容
                                innerTextField()
                            }
                        }
                    )
                }

                HLSpacer()

                // --- 第四行：底部按钮行 ---
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.End
                ) {
                    // 按钮行
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly, // 按钮均匀分布
                        verticalAlignment = Alignment.CenterVertically // 垂直居中对齐按钮
                    ) {
                        // This button calls onNegativeClick directly instead of going through
                        // dismiss. It therefore still works when isForceDialog is true.
                        if (negativeText != null && onNegativeClick != null) {
                            TextButton(onClick = onNegativeClick) {
                                Text(
                                    text = negativeText,
                                    textDecoration = TextDecoration.Underline,
                                    color = negativeColor
                                )
                            }
                        }

                        // Only the two labels are checked here, not the callbacks. The spacer is
                        // placed whenever both labels are given, even if only one button is shown.
                        if (negativeText != null && positiveText != null) {
                            VLSpacer()
                        }

                        if (positiveText != null && onPositiveClick != null) {
                            // The lambda reads inputField.value when it is clicked, so
                            // onPositiveClick gets the latest text rather than the text from the
                            // last composition. It is re-remembered when the callback or the state
                            // object changes.
                            val onPositive = remember(onPositiveClick, inputField) {
                                {
                                    onPositiveClick(inputField.value.text)
                                }
                            }

                            TextButton(onClick = onPositive) {
                                Text(
                                    text = positiveText,
                                    textDecoration = TextDecoration.Underline,
                                    color = positiveColor
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
