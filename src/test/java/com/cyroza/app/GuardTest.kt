/*
 * These tests cover three parts of the app with Robolectric shadows. First, ReminderReceiver must
 * post each reminder and schedule exactly one next alarm for it. Second, SelfTest must report the
 * accessibility guard and device ownership as missing, then as present once both are set through
 * Settings.Secure and the shadow DevicePolicyManager. Third, GuardService must go home only for a
 * guarded package, and only while a password is set.
 */
package com.cyroza.app

import android.accessibilityservice.AccessibilityService
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class GuardTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun firingAlarmPostsReminderAndSchedulesItsNextOccurrence() {
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val am = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        // An id that no reminder has must post nothing.
        ReminderReceiver().onReceive(ctx, Intent().putExtra("id", 42))
        assertEquals(0, nm.allNotifications.size)
        for (r in Reminders.list(ctx)) {
            ReminderReceiver().onReceive(ctx, Intent().putExtra("id", r.id))
            // Each reminder's notification is posted under its own id.
            val n = nm.getNotification(r.id)
            assertEquals(r.title, n.extras.getString("android.title"))
            val open = shadowOf(n.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, open.component!!.className)
            assertEquals(r.tab, open.getIntExtra("tab", -1))
            // single fails unless exactly one scheduled alarm carries this reminder's id.
            val alarm = am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getIntExtra("id", 0) == r.id }
            val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
            // The trigger time, read in local time, falls on the reminder's hour and minute.
            assertEquals(r.hour * 60 + r.min, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE))
            // The next occurrence is in the future and at most one day away.
            assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..Days.MS)
        }
    }

    @Test
    fun selfTestReportsGuardianAndDeviceOwner() {
        val off = SelfTest.run(ctx).lines
        assertTrue("⚠ Guardião desligado: o app ainda pode ser desinstalado." in off)
        assertTrue("⚠ Trava total (computador) não feita." in off)
        // A colon-separated list; the other entry is ignored, and GuardService is found by its
        // flattened component name.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other.app/.Svc:com.cyroza.app/com.cyroza.app.GuardService")
        shadowOf(ctx.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(ctx, AdminReceiver::class.java))
        val on = SelfTest.run(ctx).lines
        assertTrue("✓ Guardião ativo." in on)
        assertTrue("✓ Trava total (computador) ativa." in on)
    }

    @Test
    fun guardianLeavesInstallerNamingTheAppOnlyWhileLocked() {
        val svc = Robolectric.setupService(GuardService::class.java)
        fun event(pkg: String) = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg
            // The window text names the app, which is what GuardService looks for.
            text.add("Desinstalar Âncora?")
        }
        Store.setPassword(ctx, "segredo1")
        // A package that is not guarded triggers nothing, even with the password set.
        svc.onAccessibilityEvent(event("com.whatsapp"))
        assertEquals(emptyList<Int>(), shadowOf(svc).globalActionsPerformed)
        svc.onAccessibilityEvent(event("com.google.android.packageinstaller"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(svc).globalActionsPerformed)
        // Once the lock is cleared, the same installer event adds no action, so the count stays at
        // 1.
        Store.clearLock(ctx)
        svc.onAccessibilityEvent(event("com.google.android.packageinstaller"))
        assertEquals(1, shadowOf(svc).globalActionsPerformed.size)
    }
}
