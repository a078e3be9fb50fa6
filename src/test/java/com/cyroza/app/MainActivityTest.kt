/*
 * These tests drive MainActivity through Robolectric by finding views by their text. views walks
 * the whole tree. tap clicks the nearest clickable view holding a text and then drains the main
 * looper so the rebuilt screen is in place. type fills EditTexts in tree order. onboarded skips
 * the wizard by writing to Store directly. The cases cover the wizard's checks, relapse, diary
 * marks, SOS dialing, tabs opened from a notification or a new intent, calendar intents, turning
 * the filter on, and the partner-password lock with its wait.
 */
package com.cyroza.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * isRunning is static and some tests set it to true, so it is reset after each test.
     */
    @After
    fun serviceStops() { BlockVpnService.isRunning = false }

    private fun onboarded() {
        Store.setOnboarded(ctx)
        Store.setPartnerName(ctx, "João")
        Store.markStarted(ctx)
    }

    private fun launch(tab: Int = 0) =
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("tab", tab)).setup().get()

    /**
     * Depth-first, each parent listed before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    private fun shows(a: MainActivity, s: String) = texts(a.window.decorView).any { s in it }

    /** Toca no texto, ou na linha que o contém, como o dedo faria. */
    private fun tap(a: MainActivity, s: String) {
        // Substring match, so a short piece such as "Eu caí" finds the full row label.
        var v: View = views(a.window.decorView).filterIsInstance<TextView>().first { s in it.text.toString() }
        // Climbs to the first ancestor with a listener, since rows often put the listener on the
        // container rather than the label.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Pairs EditTexts with strings in order; any fields left over keep their current text.
     */
    private fun type(a: MainActivity, vararg s: String) =
        views(a.window.decorView).filterIsInstance<EditText>().zip(s).forEach { (e, t) -> e.setText(t) }

    @Test
    fun wizardRefusesMissingAnswersThenStartsTheCount() {
        val a = launch()
        tap(a, "COMEÇAR")
        // Continuing with an empty name is refused with a toast.
        tap(a, "CONTINUAR")
        assertEquals("Digite o seu nome.", ShadowToast.getTextOfLatestToast())
        type(a, "Ana Maria"); tap(a, "CONTINUAR")
        tap(a, "CONTINUAR")
        assertEquals("Escolha pelo menos uma.", ShadowToast.getTextOfLatestToast())
        tap(a, "Minha fé"); tap(a, "Minha família")
        // Back from the reasons step returns to the name step inside the wizard instead of closing
        // the activity.
        a.onBackPressed()
        assertTrue(shows(a, "Como você\nse chama?"))
        // The name and the reasons were kept, so two continues pass both steps.
        tap(a, "CONTINUAR"); tap(a, "CONTINUAR")
        type(a, "Pastor João", "11999990000"); tap(a, "CONTINUAR")
        // Five characters are under the minimum.
        type(a, "12345", "12345"); tap(a, "SALVAR SENHA")
        assertEquals("Mínimo 6 caracteres.", ShadowToast.getTextOfLatestToast())
        type(a, "segredo1", "segredo2"); tap(a, "SALVAR SENHA")
        assertEquals("As senhas não conferem.", ShadowToast.getTextOfLatestToast())
        type(a, "segredo1", "segredo1"); tap(a, "SALVAR SENHA")
        // The reminders step shows the 07:00 time.
        assertTrue(shows(a, "07:00"))
        tap(a, "CONTINUAR")
        // The commitment sentence is built from the two chosen reasons.
        assertTrue(shows(a, "Faço isso por minha fé e minha família."))
        tap(a, "AMÉM")
        assertTrue(Store.onboarded(ctx) && Store.check(ctx, "segredo1"))
        assertEquals("11999990000", Store.phone(ctx))
        assertTrue(Store.startedAt(ctx) > 0)
        assertTrue(shows(a, "DIAS DE LIBERDADE"))
    }

    @Test
    fun relapseKeepsRecordAndMarksToday() {
        onboarded()
        val a = launch()
        // The relapse row records today as a relapse day.
        tap(a, "Eu caí")
        assertEquals(setOf(Days.today()), Store.relapses(ctx))
        tap(a, "DIÁRIO")
        assertTrue(shows(a, "RECAÍDAS"))
        assertEquals(1, Store.relapses(ctx).size)
    }

    @Test
    fun diaryMarkCountsTowardTheStreak() {
        onboarded()
        val a = launch(1)
        // With only night prayer marked yesterday and only morning marked today, the streak over
        // "mpn" is 2.
        Store.setDone(ctx, 'n', Days.today() - 1, true)
        tap(a, "☀ Oração da manhã")
        assertTrue(Store.isDone(ctx, 'm'))
        assertEquals(2, Store.streak(ctx, "mpn"))
        assertTrue(texts(a.window.decorView).contains("2"))
        // A second tap clears today's morning mark.
        tap(a, "☀ Oração da manhã")
        assertFalse(Store.isDone(ctx, 'm'))
    }

    @Test
    fun sosCallsThePartnerOrSaysThereIsNoPhone() {
        onboarded()
        val a = launch(2)
        assertTrue(shows(a, Faith.sos.text))
        // onboarded saves no phone, so the first tap only shows a toast.
        tap(a, "Ligar para João")
        assertEquals("Nenhum telefone salvo do parceiro.", ShadowToast.getTextOfLatestToast())
        Store.setPhone(ctx, "11999990000")
        tap(a, "Ligar para João")
        val call = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:11999990000", call.dataString)
    }

    @Test
    fun wordOfTheDayOpensFromItsNotificationAndTheTabBar() {
        onboarded()
        // Posts notification 2 with tab 3, whose content intent is then used to launch the
        // activity.
        Reminders.notify(ctx, 2, "📖 Palavra do dia", "", 3, Reminders.CH_PRAYER)
        val nm = shadowOf(ctx.getSystemService(android.app.NotificationManager::class.java))
        val open = shadowOf(nm.getNotification(2).contentIntent).savedIntent
        val c = Robolectric.buildActivity(MainActivity::class.java, open).setup()
        val a = c.get()
        val v = Faith.forDay(Days.today())
        assertTrue(shows(a, v.text) && shows(a, v.med))
        tap(a, "SOS")
        assertFalse(shows(a, v.med))
        tap(a, "PALAVRA")
        assertTrue(shows(a, v.ref))
        // A new intent reaches the running activity through onNewIntent and switches it to the
        // prayer tab.
        c.newIntent(Intent().putExtra("tab", 4))
        assertTrue(shows(a, Faith.night.second))
    }

    @Test
    fun prayerTabOffersEachReminderToTheCalendar() {
        onboarded()
        val a = launch(4)
        assertTrue(shows(a, Faith.morning.second))
        assertTrue(shows(a, "22:00"))
        // Tapping the reminder row starts a calendar insert titled with the reminder.
        tap(a, "⚓ Oração da noite")
        val ev = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, ev.action)
        assertEquals("⚓ Oração da noite", ev.getStringExtra(CalendarContract.Events.TITLE))
    }

    @Test
    fun filterOnAsksNotificationsThenStartsTheService() {
        onboarded()
        val a = launch()
        // Filter is off, so the tap goes to turnOn, which first asks for notifications.
        tap(a, "Proteção contra conteúdo adulto")
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        // Code 2 moves on to askVpn; here the system VPN consent intent is returned, so it is
        // started for a result.
        a.onRequestPermissionsResult(2, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        // O pedido de VPN do sistema volta aceito.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(BlockVpnService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
        assertTrue(Store.isOn(ctx))
        assertTrue(shows(a, "ON"))
    }

    @Test
    fun lockAsksPartnerPasswordThenWaitsBeforeTurningOff() {
        onboarded()
        Store.setPassword(ctx, "segredo1")
        Store.setOn(ctx, true)
        // With the flag true and Store on, the tap leads to turnOff instead of turning the filter
        // on again.
        BlockVpnService.isRunning = true
        val a = launch()
        fun askWith(pw: String) {
            tap(a, "Proteção contra conteúdo adulto")
            val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            views(d.window!!.decorView).filterIsInstance<EditText>().single().setText(pw)
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The wrong password leaves the request time at 0.
        askWith("errada")
        assertEquals("Senha incorreta.", ShadowToast.getTextOfLatestToast())
        assertEquals(0L, Store.unlockRequestedAt(ctx))
        askWith("segredo1")
        assertTrue(Store.unlockRequestedAt(ctx) > 0)
        // Right after confirming, the whole minutes left are cut down, so the countdown reads
        // 23:59.
        assertTrue(shows(a, "ESPERA PARA DESLIGAR") && shows(a, "23:59"))
        tap(a, "Proteção contra conteúdo adulto")
        assertEquals("Aguarde o fim da espera de 24 horas.", ShadowToast.getTextOfLatestToast())
        assertTrue(Store.isOn(ctx))
        // Moves the request back by WAIT_MS so the elapsed time reaches the wait exactly.
        Store.setUnlockRequestedAt(ctx, System.currentTimeMillis() - Store.WAIT_MS)
        tap(a, "Proteção contra conteúdo adulto")
        // stop cleared the lock, so the on flag and the password are both gone.
        assertFalse(Store.isOn(ctx) || Store.hasPassword(ctx))
        assertEquals(BlockVpnService.ACTION_STOP, shadowOf(ctx).nextStartedService.action)
    }
}
