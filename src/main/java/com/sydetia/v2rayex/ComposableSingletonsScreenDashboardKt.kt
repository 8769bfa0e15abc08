/*
 * Keeps two reusable composable lambdas. One forwards an image id to BackgroundImageLayer, and the
 * other draws a loading spinner.
 */
package com.sydetia.v2rayex

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sydetia.v2rayex.ui.theme.positiveColor

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsScreenDashboardKt {
    internal val backgroundLayer: @Composable (Int) -> Unit = { currentImageId ->
        BackgroundImageLayer(currentImageId)
    }

    /**
     * The AnimatedVisibilityScope receiver means this can only be used as AnimatedVisibility
     * content. The spinner is 64dp with an 8dp stroke, and its track uses the primary color at 95%
     * opacity.
     */
    internal val loadingSpinner: @Composable AnimatedVisibilityScope.() -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(64.dp),
            color = positiveColor,
            strokeWidth = 8.dp,
            trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.95f),
        )
    }
}
