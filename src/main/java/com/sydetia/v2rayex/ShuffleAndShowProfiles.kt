/*
 * Shuffles the activity's profile list in place, then rebinds the list view with a new adapter
 * over that list.
 */
package com.sydetia.v2rayex

import android.widget.ListView

internal class ShuffleAndShowProfiles(private val activity: CustomActivity, private val listView: ListView) {
    suspend operator fun invoke() {
        activity.profiles.shuffle(); listView.adapter = null
        listView.adapter = ListAdapterCustom(activity, activity.profiles)
    }
}
