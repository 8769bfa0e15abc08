// Stand-in for RxPermissions (not served here): reports whether the app already holds a
// permission; it opens no system dialog.
package com.tbruyelle.rxpermissions3

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class RxPermissions(private val activity: FragmentActivity) {
    class Request(private val granted: Boolean) {
        fun subscribe(onNext: (Boolean) -> Unit) = onNext(granted)
    }

    fun request(permission: String) = Request(
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    )
}
