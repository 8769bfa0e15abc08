/*
 * This runner starts LoadingActivity with a launcher intent and lets it run for sixteen simulated
 * seconds. It then prints the title, visible texts, any showing dialog, the latest toast and the
 * next started activity for a person to read, and it asserts nothing. Each simulated second first
 * polls the main looper for one second of real time so background coroutines can finish, then
 * moves the looper's clock forward one second so delayed posts become due. texts() turns a view
 * tree into what a user would read.
 */
package com.sydetia.v2rayex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start here (README): launches LoadingActivity as a fresh install, lets it run for 16
 * seconds of its clock, and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Walks the tree depth first in child order, prunes any view that is not shown, and keeps
     * non-blank TextView texts, so button labels count as well.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        // Installed before the activity is built, since Picasso.get() needs its provider.
        installPicasso()
        val activity: Activity = Robolectric.buildActivity(LoadingActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        repeat(16) {
            // The condition is never true, so every call spends one full second of wall time
            // running the looper, and its false result is ignored.
            idleUntil(1) { false }
            // idleFor moves the looper's clock, so tasks posted with delays up to one second run
            // now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        println("== Activity: ${activity.javaClass.simpleName}")
        // Falls back to the activity's own title when there is no AppCompat action bar or its
        // title is null.
        println("Title: ${(activity as? AppCompatActivity)?.supportActionBar?.title ?: activity.title}")
        println("Texts: ${texts(activity.window.decorView)}")
        // Only a dialog that is still showing is printed.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog: ${texts(it.window!!.decorView)}")
        }
        println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        // nextStartedActivity takes the recorded intent off the queue and is null when nothing was
        // started.
        println("Started next: ${shadowOf(activity).nextStartedActivity?.component?.className}")
    }
}
