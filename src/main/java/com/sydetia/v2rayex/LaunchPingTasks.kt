/*
 * Starts one async ping task per profile string in the given scope. The call does not await them,
 * so results arrive only through the activity's shared lists.
 */
package com.sydetia.v2rayex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class LaunchPingTasks(private val array: List<String>, private val activity: CustomActivity) {
    suspend operator fun CoroutineScope.invoke() {
        for (s in array) {
            async {
                PingProfileCoroutine(s, activity)()
            }
        }
    }
}
