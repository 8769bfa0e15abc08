/*
 * Starts the dashboard activity with the reorder-to-front flag, which brings an existing dashboard
 * instance forward instead of stacking a new one.
 */
package com.sydetia.v2rayex

import android.content.Intent

internal class OpenDashboardOnMain(private val activity: CustomActivity) {
    suspend operator fun invoke() {
        val intent = Intent(activity.applicationContext, DashboardActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        activity.startActivity(intent)
    }
}
