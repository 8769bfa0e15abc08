/*
 * Shared helpers for the Robolectric tests: installPicasso registers Picasso's provider, and
 * idleUntil polls the main looper against the real clock while background threads work.
 */
package com.sydetia.v2rayex

import android.os.Looper
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Robolectric creates no content provider by itself; Picasso.get() needs its own. */
fun installPicasso() {
    // The authority is the app's package followed by Picasso's provider suffix.
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.sydetia.v2rayex.com.squareup.picasso")
}

/**
 * Runs the main looper (without moving its clock) while background coroutines work, until [done]
 * holds or [seconds] pass.
 */
fun idleUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
    // Wall-clock time, not the looper's clock; the default of 10 gives a 10,000 ms deadline.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        // Sleeping 20 ms between checks lets background threads progress, which gives about 500
        // checks in 10 seconds.
        Thread.sleep(20)
    }
    // A last run and check after the deadline, so a result that arrives during the final sleep
    // still counts.
    shadowOf(Looper.getMainLooper()).idle()
    return done()
}
