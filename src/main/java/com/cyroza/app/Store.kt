/*
 * Keeps the app's lock password, unlock request time, profile fields, daily times, sobriety start,
 * relapse days and habit marks in one private preferences file, and every accessor reopens that
 * file from the context it is given. The password is stored only as a hex SHA-256 digest, so check
 * compares digests instead of text. Sobriety is tracked by a start timestamp: markStarted sets it
 * once, streakDays turns it into whole days, and relapse saves the current streak into the record
 * before restarting the count. Writes use apply, so they are queued rather than finished when a
 * setter returns.
 */
package com.cyroza.app

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

/**
 * Todo se guarda solo en este celular, en las preferencias locales.
 * La contraseña se guarda hasheada (SHA-256), nunca en claro.
 */
object Store {
    // Espera de 24 h antes de poder quitar el candado.
    const val WAIT_MS = 86_400_000L

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("escudo", Context.MODE_PRIVATE)

    private fun hash(s: String): String {
        // The fixed prefix is added before hashing, so setPassword and check must both go through
        // this function for their digests to match.
        val b = MessageDigest.getInstance("SHA-256").digest(("escudo:$s").toByteArray())
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a 64-character
        // string.
        return b.joinToString("") { "%02x".format(it) }
    }

    fun hasPassword(ctx: Context): Boolean = prefs(ctx).contains("pw")

    fun setPassword(ctx: Context, pw: String) {
        prefs(ctx).edit().putString("pw", hash(pw)).apply()
    }

    fun check(ctx: Context, pw: String): Boolean {
        // With no stored digest, every input fails.
        val saved = prefs(ctx).getString("pw", null) ?: return false
        return saved == hash(pw)
    }

    fun unlockRequestedAt(ctx: Context): Long = prefs(ctx).getLong("unlockAt", 0L)
    fun setUnlockRequestedAt(ctx: Context, t: Long) = prefs(ctx).edit().putLong("unlockAt", t).apply()

    // ── Teléfono, onboarding y nombre ─────────────────────────────────────
    fun phone(ctx: Context): String = prefs(ctx).getString("phone", "") ?: ""
    fun setPhone(ctx: Context, v: String) = prefs(ctx).edit().putString("phone", v).apply()

    fun onboarded(ctx: Context): Boolean = prefs(ctx).getBoolean("onboarded", false)
    fun setOnboarded(ctx: Context) = prefs(ctx).edit().putBoolean("onboarded", true).apply()

    fun name(ctx: Context): String = prefs(ctx).getString("name", "") ?: ""
    fun setName(ctx: Context, v: String) = prefs(ctx).edit().putString("name", v).apply()

    // Motivo inicial.
    fun reason(ctx: Context): String = prefs(ctx).getString("reason", "") ?: ""
    fun setReason(ctx: Context, v: String) = prefs(ctx).edit().putString("reason", v).apply()

    // Nombre de tu pareja.
    fun partnerName(ctx: Context): String = prefs(ctx).getString("partner", "") ?: ""
    fun setPartnerName(ctx: Context, v: String) = prefs(ctx).edit().putString("partner", v).apply()

    // Minutos desde medianoche: 360 = 6:00 am, 1320 = 10:00 pm.
    fun morningMin(ctx: Context): Int = prefs(ctx).getInt("morning", 360)
    fun nightMin(ctx: Context): Int = prefs(ctx).getInt("night", 1320)
    /**
     * Both times go into one edit, so they are applied together.
     */
    fun setTimes(ctx: Context, morning: Int, night: Int) =
        prefs(ctx).edit().putInt("morning", morning).putInt("night", night).apply()

    // El control por horarios está apagado por defecto.
    fun isOn(ctx: Context): Boolean = prefs(ctx).getBoolean("on", false)
    fun setOn(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("on", on).apply()

    // Quita candado, espera y control; el resto de los datos se conserva.
    fun clearLock(ctx: Context) = prefs(ctx).edit()
        .remove("pw").remove("unlockAt")
        .putBoolean("on", false)
        .apply()

    // ── Inicio de sobriedad y récord ──────────────────────────────────────
    // La racha se calcula con la diferencia entre ahora y el momento de inicio.
    fun startedAt(ctx: Context): Long = prefs(ctx).getLong("startedAt", 0L)
    // Primer día registrado (-1 si aún no hay).
    fun firstDay(ctx: Context): Long = prefs(ctx).getLong("firstDay", -1L)

    fun markStarted(ctx: Context) {
        val e = prefs(ctx).edit()
        // Only the first call stores these values, because later calls find them already set and
        // leave the original start in place.
        if (startedAt(ctx) == 0L) e.putLong("startedAt", System.currentTimeMillis())
        if (firstDay(ctx) < 0) e.putLong("firstDay", Days.today())
        e.apply()
    }

    fun streakDays(ctx: Context): Long {
        val s = startedAt(ctx)
        // Integer division drops partial days. A start 36 hours ago gives 129,600,000 / 86,400,000
        // = 1 day.
        return if (s == 0L) 0L else (System.currentTimeMillis() - s) / Days.MS
    }

    // Mejor marca histórica (no se borra al volver a empezar).
    fun record(ctx: Context): Long = maxOf(prefs(ctx).getLong("record", 0L), streakDays(ctx))

    // Días marcados como recaídas.
    fun relapses(ctx: Context): Set<Long> =
        (prefs(ctx).getStringSet("relapses", emptySet()) ?: emptySet()).mapNotNull { it.toLongOrNull() }.toSet()

    // La racha se queda en CERO y se empieza de nuevo, pero el récord se conserva
    // y la recaída queda marcada en el día de hoy.
    fun relapse(ctx: Context) {
        // The record is read before startedAt is overwritten, so it includes the streak being
        // ended. A stored record of 10 and a streak of 14 saves 14.
        val rec = record(ctx)
        // The stored set is copied before a day is added, because a set returned by preferences
        // must not be changed in place.
        val cal = HashSet(prefs(ctx).getStringSet("relapses", emptySet()) ?: emptySet())
        // Days are stored as text, and a second relapse on the same day leaves a single entry.
        cal.add(Days.today().toString())
        val e = prefs(ctx).edit()
            .putLong("record", rec)
            .putStringSet("relapses", cal)
            .putLong("startedAt", System.currentTimeMillis())
        // A relapse before any markStarted call still sets firstDay.
        if (firstDay(ctx) < 0) e.putLong("firstDay", Days.today())
        e.apply()
    }

    // ── Diario de hábitos ─────────────────────────────────────────────────
    // Conjunto de marcas "<tipo><día>".
    private fun done(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("done", emptySet()) ?: emptySet()

    /**
     * The mark key is the kind character followed by the day, for example 'a' and 123 give "a123".
     */
    fun isDone(ctx: Context, kind: Char, day: Long = Days.today()): Boolean =
        done(ctx).contains("$kind$day")

    fun setDone(ctx: Context, kind: Char, day: Long, value: Boolean) {
        val s = HashSet(done(ctx))
        if (value) s.add("$kind$day") else s.remove("$kind$day")
        prefs(ctx).edit().putStringSet("done", s).apply()
    }

    // Racha de cumplimiento: días SEGUIDOS con al menos una marca de estos hábitos.
    // Si hoy aún no hay nada, la racha cuenta desde ayer (hoy todavía se puede hacer).
    fun streak(ctx: Context, kinds: String): Int {
        var d = Days.today()
        // If no kind is marked today, counting starts from yesterday. Marks on the two previous
        // days with none today give 2.
        if (kinds.none { isDone(ctx, it, d) }) d -= 1
        var n = 0
        // A mark of any one kind keeps the streak going, and the first day with no mark ends the
        // loop. An empty kinds string gives 0.
        while (kinds.any { isDone(ctx, it, d) }) {
            n++
            d -= 1
        }
        return n
    }
}
