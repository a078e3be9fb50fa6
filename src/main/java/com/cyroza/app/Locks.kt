/*
 * The full lock: the app as device owner, set from a computer with adb and AdminReceiver.
 */
package com.cyroza.app

import android.app.admin.DevicePolicyManager
import android.content.Context

object Locks {
    fun isOwner(ctx: Context): Boolean =
        ctx.getSystemService(DevicePolicyManager::class.java).isDeviceOwnerApp(ctx.packageName)
}
