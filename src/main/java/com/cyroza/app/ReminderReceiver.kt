/*
 * Fires for a reminder's alarm: posts that reminder and schedules its next occurrence, since each
 * alarm covers only one. An unknown id does nothing.
 */
package com.cyroza.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val r = Reminders.list(ctx).find { it.id == intent.getIntExtra("id", 0) } ?: return
        Reminders.notify(ctx, r.id, r.title, r.text, r.tab, Reminders.CH_PRAYER)
        Reminders.schedule(ctx, r)
    }
}
