/*
 * Handles the answer to a file permission request: when granted, it reads the whole file at the
 * given Uri as text and hands it to the activity's profile import. On denial, or on any read or
 * import exception, it shows a toast instead.
 */
package com.sydetia.v2rayex

import android.net.Uri
import android.widget.Toast

internal class ChooseFileForConfigPermission(private val activity: CustomActivity, private val uri: Uri):
    (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            try {
                // The profile is imported while the stream is still open; a missing stream imports "null"
                activity.contentResolver.openInputStream(uri).use { activity.importProfile(it?.bufferedReader()?.readText().toString()) }
            } catch (e: Exception) {
                // The exception's text is shown, and the import is not retried.
                Toast.makeText(activity.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(activity.applicationContext, "Unable to obtain the permissionn!", Toast.LENGTH_SHORT).show()
        }
    }
}
