/*
 * Holds shared Cancel and Save labels as RowScope composable lambdas, so each fits a Row-based
 * content slot. They are drawn in negativeColor and positiveColor respectively.
 */
package com.sydetia.v2rayex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.sydetia.v2rayex.ui.theme.negativeColor
import com.sydetia.v2rayex.ui.theme.positiveColor

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsScreenCustomKt {
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = negativeColor)
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save",
            color = positiveColor,
        )
    }
}
