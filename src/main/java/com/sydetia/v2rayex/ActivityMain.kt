/*
 * Composables that set up screen navigation and draw drawable resources as full-screen or sized
 * background images. AppNavigation builds a NavHost that opens on "loading" and uses one-second
 * fades for every transition, handing each screen the same controller and viewMain instance.
 * BackgroundImageLayer and BackgroundImageX each decode a resource on the IO dispatcher inside a
 * LaunchedEffect keyed on the id. The result goes into a state holder, so the image appears only
 * once decoding finishes. A failed decode leaves the holder null, showing only the backdrop colour
 * or an empty Spacer.
 */
package com.sydetia.v2rayex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.sydetia.v2rayex.ui.theme.backgroundColor1
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AppNavigation(view: viewMain) {
    val navController = rememberNavController()

    // Screens move between destinations by these route strings through the passed controller, and
    // all of them receive the same viewMain object.
    NavHost(
        navController = navController,
        startDestination = "loading",
        enterTransition = { fadeIn(animationSpec = tween(1000)) },
        exitTransition = { fadeOut(animationSpec = tween(1000)) },
        popEnterTransition = { fadeIn(animationSpec = tween(1000)) },
        popExitTransition = { fadeOut(animationSpec = tween(1000)) },
    ) {
        composable(route = "about") {
            ScreenAbout(navController, view)
        }

        composable(route = "appfilter") {
            ScreenAppFilter(navController, view)
        }

        composable(route = "custom") {
            ScreenCustom(navController, view)
        }

        composable(route = "dashboard") {
            ScreenDashboard(navController, view)
        }

        composable(route = "history") {
            ScreenHistory(navController, view)
        }

        composable(route = "loading") {
            ScreenLoading(navController, view)
        }

        composable(route = "servers") {
            ScreenServers(navController, view)
        }
    }
}

@Composable
fun BackgroundImageLayer(imageId: Int) {

    val context = LocalContext.current
    // Keyed on imageId so a new id starts from null instead of keeping the previous bitmap on
    // screen.
    val imageBitmap = remember(imageId) { mutableStateOf<ImageBitmap?>(null) }

    // Random mirror mode: 0 none, 1 horizontal, 2 vertical, 3 both
    val flipMode = rememberSaveable(imageId) { (0..3).random() }
    // rememberSaveable keeps the mirror choice across recreation such as rotation, while a new
    // imageId draws a new one; flipMode 3 gives scaleX -1 and scaleY -1.
    val scaleX = if (flipMode == 1 || flipMode == 3) -1f else 1f
    val scaleY = if (flipMode == 2 || flipMode == 3) -1f else 1f

    LaunchedEffect(imageId) {
        imageBitmap.value = withContext(Dispatchers.IO) {
            try {
                val opts = BitmapFactory.Options().apply {
                    // The first decode only fills outWidth and outHeight and allocates no pixels.
                    inJustDecodeBounds = true
                }

                BitmapFactory.decodeResource(context.resources, imageId, opts)

                val displayMetrics = context.resources.displayMetrics
                val screenWidth = displayMetrics.widthPixels
                val screenHeight = displayMetrics.heightPixels

                // Doubles the sample size while half the image still covers the screen on both
                // axes: 4320x9600 on a 1080x2400 screen gives halves of 2160 and 4800, so 1
                // becomes 2, then 4, then stops because 1200 is below 2400, decoding at 1080x2400.
                var inSampleSize = 1
                if (opts.outHeight > screenHeight || opts.outWidth > screenWidth) {
                    val halfHeight = opts.outHeight / 2
                    val halfWidth = opts.outWidth / 2
                    while ((halfHeight / inSampleSize) >= screenHeight &&
                        (halfWidth / inSampleSize) >= screenWidth) {
                        inSampleSize *= 2
                    }
                }

                // The same options object is reused, so turning inJustDecodeBounds off here is
                // what makes the second call return pixels.
                val finalOpts = opts.apply {
                    this.inSampleSize = inSampleSize
                    inJustDecodeBounds = false
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }

                BitmapFactory.decodeResource(context.resources, imageId, finalOpts)?.asImageBitmap()
            } catch (e: Exception) {
                null
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = backgroundColor1),
        contentAlignment = Alignment.TopStart
    ) {
        imageBitmap.value?.let { bitmap ->
            Image(
                bitmap = bitmap,
                contentDescription = "Background",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // graphicsLayer scales around the layer centre by default, so a negative
                        // scale mirrors the image in place.
                        this.scaleX = scaleX
                        this.scaleY = scaleY
                    },
                contentScale = ContentScale.Crop
            )
        }
    }
}

@Composable
fun BackgroundImageX(imageId: Int, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {

    val context = LocalContext.current
    // Not keyed on imageId, so when the id changes the old bitmap stays shown until the new decode
    // completes.
    val imageBitmap = remember { mutableStateOf<ImageBitmap?>(null) }

    LaunchedEffect(imageId) {
        imageBitmap.value = withContext(Dispatchers.IO) {
            try {
                val options = BitmapFactory.Options().apply {
                    // A fixed halving with RGB_565 at 2 bytes per pixel needs about one eighth of
                    // the memory of a full-size ARGB_8888 decode.
                    inSampleSize = 2
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                BitmapFactory.decodeResource(context.resources, imageId, options)?.asImageBitmap()
            } catch (e: Exception) {
                null
            }
        }
    }

    // The Spacer takes the same modifier so the layout keeps its size while loading or after a
    // failed decode.
    imageBitmap.value?.let { bitmap ->
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier,
            contentScale = contentScale
        )
    } ?: Spacer(modifier = modifier)
}
