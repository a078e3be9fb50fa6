/*
 * The "Guardião": an accessibility service that, while the partner's password is set, leaves any
 * package-installer or system-settings window that names the app by going home, so the app can't
 * be uninstalled or stopped there. With the lock cleared it does nothing.
 */
package com.cyroza.app

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent

class GuardService : AccessibilityService() {

    companion object {
        private val GUARDED = setOf(
            "com.android.packageinstaller", "com.google.android.packageinstaller", "com.android.settings",
        )

        /** Ligado quando o sistema lista este serviço entre os de acessibilidade ativos. */
        fun isEnabled(ctx: Context): Boolean {
            val me = ComponentName(ctx, GuardService::class.java)
            val on = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            return on.split(':').any { ComponentName.unflattenFromString(it) == me }
        }
    }

    override fun onAccessibilityEvent(e: AccessibilityEvent) {
        if (!Store.hasPassword(this) || e.packageName?.toString() !in GUARDED) return
        if (e.text.any { it?.contains("Âncora") == true }) performGlobalAction(GLOBAL_ACTION_HOME)
    }

    override fun onInterrupt() {}
}
