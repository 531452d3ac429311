/*
 * Forwards runtime permission requests to ActivityCompat, with the request code before the
 * permission array.
 */
package com.quarivel.paperkarma.util.permission

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

object PermissionUtils {

    fun requestPermissions(activity: AppCompatActivity, requestCode: Int, permissions: Array<String>) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }
}
