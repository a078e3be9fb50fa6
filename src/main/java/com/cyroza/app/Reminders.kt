/*
 * Builds three daily reminders from the stored morning and night times, registers two notification
 * channels and schedules each reminder as a single inexact wake-up alarm. Each alarm sends
 * ReminderReceiver a broadcast carrying the reminder id. notify posts a notification that reopens
 * MainActivity on a given tab, and calendarIntent offers the same reminder as a daily calendar
 * event. setup must run before notify so the channels exist. Each alarm covers only the next
 * occurrence, not a repeat.
 */
package com.cyroza.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract

/**
 * Lembretes diários com voz bíblica. A mensagem entra na notificação e o texto
 * completo vai no estilo BigText.
 */
object Reminders {

    const val CH_PRAYER = "oracao"
    const val CH_SOS = "sos"

    /**
     * The id is used as the alarm request code and sent as the "id" extra, and tab becomes the
     * "tab" extra for MainActivity.
     */
    data class Rem(
        val id: Int, val hour: Int, val min: Int,
        val title: String, val text: String, val tab: Int,
        val calendarTitle: String, val calendarText: String,
    )

    fun list(ctx: Context): List<Rem> {
        val m = Store.morningMin(ctx)
        /**
         * Times are minutes since midnight, and the word reminder comes one hour after the morning
         * one, wrapping past midnight: a morning of 1410 (23:30) gives (1410 + 60) % 1440 = 30,
         * which is 00:30.
         */
        val w = (m + 60) % (24 * 60)
        val n = Store.nightMin(ctx)
        /**
         * A blank name falls back to the plain greeting.
         */
        val nome = Store.name(ctx).takeIf { it.isNotBlank() }?.let { "Bom dia, $it." } ?: "Bom dia."
        return listOf(
            Rem(1, m / 60, m % 60,
                "☀ $nome Antes do celular, ore.",
                "Entregue o seu dia a Deus. Toque para a oração da manhã.", 4,
                "⚓ Oração da manhã",
                "Antes de pegar o celular, entregue o dia a Deus.\n\n“Vigiai e orai, para que não entreis em tentação.” Mateus 26:41"),
            Rem(2, w / 60, w % 60,
                "📖 Palavra do dia",
                "Seu versículo de hoje está esperando por você.", 3,
                "⚓ Palavra do dia",
                "Leia o versículo do dia no Âncora e medite 1 minuto.\n\n“Guardei a tua palavra no meu coração.” Salmos 119:11"),
            Rem(3, n / 60, n % 60,
                "☾ Hora de orar e descansar",
                "Agradeça, confesse e deixe o celular longe da cama.", 4,
                "⚓ Oração da noite",
                "Agradeça, confesse e deixe o celular fora do quarto.\n\n“As suas misericórdias se renovam cada manhã.” Lamentações 3:22-23"),
        )
    }

    fun setup(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH_PRAYER, "Oração e Palavra", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(CH_SOS, "Bloqueios (SOS)", NotificationManager.IMPORTANCE_DEFAULT))
        // Calling this again reschedules every reminder, and each new alarm replaces the earlier
        // one with the same request code.
        list(ctx).forEach { schedule(ctx, it) }
    }

    /**
     * Takes today at hour:min with zeroed seconds, and moves it to tomorrow if that moment is now
     * or already past. Asking for 07:00 at exactly 07:00:00 therefore gives tomorrow, and the day
     * add rolls over month and year ends.
     */
    private fun next(hour: Int, min: Int): Long {
        val cal = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, hour); set(java.util.Calendar.MINUTE, min)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(java.util.Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }

    fun schedule(ctx: Context, r: Rem) {
        // FLAG_UPDATE_CURRENT with the reminder id as request code makes a reschedule reuse and
        // overwrite the same PendingIntent instead of stacking alarms.
        val pi = PendingIntent.getBroadcast(
            ctx, r.id, Intent(ctx, ReminderReceiver::class.java).putExtra("id", r.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        ctx.getSystemService(AlarmManager::class.java)
            .setWindow(AlarmManager.RTC_WAKEUP, next(r.hour, r.min), 5 * 60 * 1000L, pi)
    }

    fun notify(ctx: Context, id: Int, title: String, text: String, tab: Int, channel: String) {
        // Request code 100 + id gives each notification its own content intent, so the tab extra
        // of one never overwrites another's.
        val open = PendingIntent.getActivity(
            ctx, 100 + id, Intent(ctx, MainActivity::class.java).putExtra("tab", tab)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val n = Notification.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_anchor)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setColor(C.OR)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // When notification permission is refused, the SecurityException is swallowed and the
        // notification is simply not shown.
        try {
            ctx.getSystemService(NotificationManager::class.java).notify(id, n)
        } catch (_: SecurityException) { /* permissão de notificação recusada */ }
    }

    fun calendarIntent(r: Rem): Intent {
        // The event starts at the next occurrence, lasts 15 minutes (900000 ms) and repeats daily
        // with an alarm.
        val start = next(r.hour, r.min)
        return Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, start + 15 * 60 * 1000)
            .putExtra(CalendarContract.Events.TITLE, r.calendarTitle)
            .putExtra(CalendarContract.Events.DESCRIPTION, r.calendarText)
            .putExtra(CalendarContract.Events.RRULE, "FREQ=DAILY")
            .putExtra(CalendarContract.Events.HAS_ALARM, 1)
    }
}
