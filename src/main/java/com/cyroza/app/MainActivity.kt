/*
 * The app's one screen. Until Store.onboarded it runs the Onboarding wizard; after that it shows
 * five tabs (home and protection, diary, SOS, word of the day, prayer), chosen by the tab bar or
 * by the "tab" extra of the notification that opened it, in onCreate and, being singleTop, in
 * onNewIntent. show throws the views away and rebuilds the current tab with Ui.
 */
package com.cyroza.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread

/**
 * Screen state lives only in the two fields tab and onboarding, and everything else is read again
 * from Store each time show runs, so a change made in Store shows up at the next rebuild.
 */
class MainActivity : Activity() {
    private lateinit var ui: Ui
    private lateinit var box: FrameLayout
    /**
     * Non-null only while the wizard is on screen; onNewIntent and onBackPressed check it so that
     * show never replaces an unfinished wizard.
     */
    private var onboarding: Onboarding? = null
    /**
     * Index into tabs, 0 to 4; any other value from an intent extra falls to home in show's when.
     */
    private var tab = 0

    private val tabs = listOf("INÍCIO", "DIÁRIO", "SOS", "PALAVRA", "ORAÇÃO")
    /** Hábitos do diário: a letra da marca no Store e o nome. */
    private val habits = listOf('m' to "☀ Oração da manhã", 'p' to "📖 Palavra do dia", 'n' to "☾ Oração da noite")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        box = FrameLayout(this).apply { setBackgroundColor(C.BG) }
        setContentView(box)
        // A launch without the extra opens home (0).
        tab = intent.getIntExtra("tab", 0)
        if (Store.onboarded(this)) show()
        else onboarding = Onboarding(this, ui, box) {
            // Terminar o assistente começa a contagem de dias.
            onboarding = null
            Store.markStarted(this)
            show()
        }.also { it.render() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The current tab is the default, so an intent without "tab" keeps the screen where it
        // was.
        tab = intent.getIntExtra("tab", tab)
        // During the wizard the new tab is only stored; the wizard's finishing callback calls
        // show, which then opens it.
        if (onboarding == null) show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A null wizard gives null, which is not true, so back then falls through to the normal
        // finish; true means the wizard stepped back itself.
        if (onboarding?.back() != true) super.onBackPressed()
    }

    /**
     * Each tab and button handler calls show again, so this must rebuild the whole tree from
     * nothing and may rely only on Store and the fields.
     */
    private fun show() {
        box.removeAllViews()
        val root = ui.vbox()
        val bar = ui.hbox()
        tabs.forEachIndexed { i, t ->
            val v = ui.text(t, 9f, if (i == tab) C.OR else C.GREY, ui.wide7)
            v.gravity = Gravity.CENTER
            v.setPadding(0, ui.dp(14), 0, ui.dp(14))
            // A tap stores the index and rebuilds, which moves the highlight and swaps the
            // content.
            v.setOnClickListener { tab = i; show() }
            // Width 0 with weight 1 splits the bar into five equal cells whatever the label
            // lengths.
            bar.addView(v, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        root.addView(bar)
        val p = ui.vbox()
        when (tab) {
            1 -> diary(p)
            2 -> sos(p)
            3 -> verse(p, "PALAVRA DO DIA", Faith.forDay(Days.today()))
            4 -> prayer(p)
            else -> home(p)
        }
        val sc = ScrollView(this)
        sc.isFillViewport = true
        sc.addView(p)
        // Height 0 with weight 1 gives the scroll area all the space left under the tab bar.
        root.addView(sc, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        box.addView(root)
    }

    private fun home(p: LinearLayout) {
        ui.head(p, "Âncora", "DIAS DE LIBERDADE", "⚓")
        // Pads to two digits, so 7 days reads "07" and 123 reads "123".
        ui.big(p, C.OR, "DIAS").text = "%02d".format(Store.streakDays(this))
        ui.statusRow(p, "RECORDE", "Seu melhor tempo, em dias", C.INK, "${Store.record(this)}")
        val on = Store.isOn(this)
        ui.statusRow(p, "FILTRO · TOQUE PARA MUDAR", "Proteção contra conteúdo adulto", if (on) C.OR else C.GREY, if (on) "ON" else "OFF") {
            // Ligado no Store com o serviço parado (VPN revogada): o toque religa.
            if (on && BlockVpnService.isRunning) turnOff() else turnOn()
        }
        val at = Store.unlockRequestedAt(this)
        if (at > 0) {
            // The remaining time is clamped at 0 and cut to whole minutes. For example, 90.5
            // minutes left gives left = 90 and the row reads "01:30". Once the wait is over it
            // reads "00:00" with "Já pode desligar".
            val left = maxOf(0L, at + Store.WAIT_MS - System.currentTimeMillis()) / 60_000
            ui.statusRow(p, "ESPERA PARA DESLIGAR", if (left > 0) "Falta para poder desligar" else "Já pode desligar",
                C.OR, "%02d:%02d".format(left / 60, left % 60))
        }
        ui.statusRow(p, "BLOQUEIOS", "Consultas barradas pelo filtro", C.INK, "${Blocklist.blockedCount.get()}")
        // Created before the test row but added after it, so the results print under the button.
        val out = ui.text("", 10f, C.GREY).apply { setPadding(ui.dp(20), 0, ui.dp(20), 0) }
        ui.actionRow(p, "Testar a proteção", "?", false, "AUTOTESTE") {
            out.text = "Testando…"
            // SelfTest faz consultas de DNS que bloqueiam, proibidas na thread principal.
            thread { val r = SelfTest.run(this); runOnUiThread { out.text = r.lines.joinToString("\n") } }
        }
        p.addView(out)
        // Store.relapse records today, and show refreshes the day count at once.
        ui.actionRow(p, "Eu caí. Recomeçar com Deus", "↺", true, "RECAÍDA") { Store.relapse(this); show() }
        ui.foot(p, "⚓ Fique firme", "Hebreus 6:19")
    }

    /**
     * On API 33 and up, without the notification permission, this asks for it first and the VPN
     * request waits for the answer. Below 33, or with the permission already granted, it goes
     * straight to the VPN.
     */
    private fun turnOn() {
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
        else askVpn()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Code 2 matches the request in turnOn. grantResults is not read, so the VPN step runs
        // even when notifications were refused.
        if (requestCode == 2) askVpn()
    }

    /** O sistema pede a permissão de VPN uma vez; já dada, liga direto. */
    private fun askVpn() {
        val ask = VpnService.prepare(this)
        // When the permission is already held, onActivityResult is called directly with RESULT_OK,
        // so both paths start the service through the same code.
        if (ask != null) startActivityForResult(ask, 1) else onActivityResult(1, RESULT_OK, null)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A refused or cancelled system VPN dialog returns here with another result and leaves the
        // filter and Store untouched.
        if (requestCode != 1 || resultCode != RESULT_OK) return
        startService(Intent(this, BlockVpnService::class.java))
        Store.setOn(this, true)
        show()
    }

    /** Desligar é a trava: com senha, o parceiro a digita e o filtro só para depois de Store.WAIT_MS. */
    private fun turnOff() {
        val at = Store.unlockRequestedAt(this)
        // The order matters. Without a password the filter stops at once. With no pending request
        // the partner is asked. A request of at least WAIT_MS ago stops it. Otherwise the user
        // must wait. For example, a request made 2 hours ago with a 24-hour wait only shows the
        // toast.
        when {
            !Store.hasPassword(this) -> stop()
            at == 0L -> askPassword()
            System.currentTimeMillis() - at >= Store.WAIT_MS -> stop()
            else -> toast("Aguarde o fim da espera de 24 horas.")
        }
    }

    private fun askPassword() {
        val e = EditText(this)
        e.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        e.hint = "Senha do parceiro"
        // A correct password stores the current time as the request, and show then adds the
        // countdown row. A wrong one leaves the request at 0.
        AlertDialog.Builder(this)
            .setTitle("Desligar a proteção")
            .setMessage("${Store.partnerName(this)} digita a senha. Depois dela, desligar leva 24 horas.")
            .setView(e)
            .setPositiveButton("CONFIRMAR") { _, _ ->
                if (!Store.check(this, e.text.toString())) toast("Senha incorreta.")
                else { Store.setUnlockRequestedAt(this, System.currentTimeMillis()); show() }
            }
            .setNegativeButton("CANCELAR", null)
            .show()
    }

    private fun stop() {
        // The lock test sees both the on flag and the password gone after this, so turning the
        // filter on again runs without the partner lock.
        Store.clearLock(this)
        // The running service is told to stop through ACTION_STOP rather than stopService.
        startService(Intent(this, BlockVpnService::class.java).setAction(BlockVpnService.ACTION_STOP))
        show()
    }

    private fun diary(p: LinearLayout) {
        // The streak is counted over the three habit letters joined, "mpn".
        ui.head(p, "Diário", "DIAS SEGUIDOS COM DEUS", "${Store.streak(this, habits.joinToString("") { "${it.first}" })}")
        for ((kind, name) in habits) {
            val done = Store.isDone(this, kind)
            ui.actionRow(p, name, if (done) "✓" else "", done, "HOJE") {
                // Flips today's mark for this habit, so a second tap undoes it.
                Store.setDone(this, kind, Days.today(), !done); show()
            }
        }
        val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy")
        // Relapses are stored as epoch days; they are sorted oldest first and shown as dd/MM/yyyy,
        // one per line.
        val days = Store.relapses(this).sorted().map { LocalDate.ofEpochDay(it).format(fmt) }
        // With no relapses the list reads "Nenhuma" and the count 0.
        ui.statusRow(p, "RECAÍDAS", days.joinToString("\n").ifEmpty { "Nenhuma" }, C.GREY, "${days.size}")
    }

    private fun sos(p: LinearLayout) {
        verse(p, "SOS · RESPIRE E ORE", Faith.sos)
        ui.actionRow(p, "Ligar para ${Store.partnerName(this)}", "☎", true, "PARCEIRO DE ORAÇÃO") {
            val phone = Store.phone(this)
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            if (phone.isBlank()) toast("Nenhum telefone salvo do parceiro.")
            else startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
        }
    }

    /**
     * Shared by the word-of-the-day tab and SOS: heading, divider, quoted text, reference and
     * meditation.
     */
    private fun verse(p: LinearLayout, small: String, v: Verse) {
        ui.head(p, v.theme, small, "⚓")
        p.addView(ui.line())
        para(p, "“${v.text}”", 15f, C.INK)
        para(p, v.ref, 10f, C.OR)
        para(p, v.med, 11f, C.GREY)
    }

    private fun prayer(p: LinearLayout) {
        for ((title, text) in listOf(Faith.morning, Faith.night)) {
            ui.head(p, title)
            para(p, text, 12f, C.INK)
        }
        for (r in Reminders.list(this)) {
            // Hour and minute are zero-padded, for example 7 and 0 give "07:00".
            ui.actionRow(p, r.calendarTitle, "+", false, "%02d:%02d · PÔR NA AGENDA".format(r.hour, r.min)) {
                // Devices with no app that takes the calendar insert intent get a toast instead of
                // a crash.
                try { startActivity(Reminders.calendarIntent(r)) }
                catch (_: ActivityNotFoundException) { toast("Nenhum app de agenda encontrado.") }
            }
        }
    }

    private fun para(p: LinearLayout, s: String, sp: Float, color: Int) {
        val t = ui.text(s, sp, color)
        t.setPadding(ui.dp(20), ui.dp(10), ui.dp(20), ui.dp(10))
        t.setLineSpacing(0f, 1.4f)
        p.addView(t)
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
