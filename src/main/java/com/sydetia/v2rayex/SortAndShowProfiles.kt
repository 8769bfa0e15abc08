/*
 * Orders the profile strings by descending string comparison, using sort then reverse, and rebinds
 * the list view with a new adapter.
 */
package com.sydetia.v2rayex

import android.widget.ListView

internal class SortAndShowProfiles(private val activity: CustomActivity, private val listView: ListView) {
    suspend operator fun invoke() {
        activity.profiles.sort(); activity.profiles.reverse()
        listView.adapter = null; listView.adapter = ListAdapterCustom(activity, activity.profiles)
    }
}
