/*
 * Runs a seven-step first-run wizard that collects the user's name, chosen reasons, prayer partner
 * and phone, a partner password and two prayer times. The position lives in `step`, and the
 * answers live in plain fields seeded from `Store`. Each call to `render` throws away the whole
 * view tree and rebuilds it from those fields. Every step builds its layout with `title`, `input`
 * and `next`, and each step's button checks its input before moving on with `go`. Only the last
 * step writes the answers back to `Store`, starts `Reminders.setup` and then calls `onFinish`,
 * except the password, which is saved as soon as it is confirmed.
 */
package com.cyroza.app

import android.app.Activity
import android.app.TimePickerDialog
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

class Onboarding(
    private val activity: Activity,
    private val ui: Ui,
    private val box: FrameLayout,
    startStep: Int = 0,
    private val onFinish: () -> Unit
) {
    /**
     * Steps are numbered 0 to 6, so this count drives both the "NN / 07" counter and the split of
     * the progress bar.
     */
    private val total = 7
    /**
     * `startStep` lets the wizard reopen at a given step, and `render` must be called once to show
     * anything.
     */
    private var step = startStep

    /**
     * The answers start from whatever `Store` holds, so running the wizard again shows the earlier
     * answers. Changes stay in memory until the final step.
     */
    private var name = Store.name(activity)
    // Motivos salvos como texto separado por "|"
    private val reasons = LinkedHashSet<String>().apply {
        // Blank pieces are dropped, so an empty stored string gives an empty set. The set keeps
        // the order the options were picked in.
        Store.reason(activity).split("|").filter { it.isNotBlank() }.forEach { add(it) }
    }
    private var partner = Store.partnerName(activity)
    private var phone = Store.phone(activity)
    private var pw = ""
    private var morning = Store.morningMin(activity)
    private var night = Store.nightMin(activity)

    private val options = listOf("Minha fé", "Meu casamento", "Minha família", "Minha mente", "Minha saúde", "Meu futuro")

    /**
     * `TEXT` capitalises each word, while `PASS` masks the typed characters.
     */
    private val TEXT = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
    private val PASS = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

    /**
     * Returns false and does nothing at step 0. Otherwise it moves back one step, re-renders and
     * returns true. Input typed on the current step and not yet confirmed is lost.
     */
    fun back(): Boolean {
        if (step == 0) return false
        step--; render(); return true
    }

    private fun go() { step++; render() }

    /**
     * The container is cleared first, so every call replaces the screen and nothing from the
     * earlier views survives. The screen's state comes only from the fields.
     */
    fun render() {
        box.removeAllViews()
        val p = ui.vbox()

        val top = ui.hbox()
        top.setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(12))
        val back = ui.text(if (step > 0) "◀ VOLTAR" else " ", 10f)
        back.setPadding(0, ui.dp(8), ui.dp(20), ui.dp(8))
        back.setOnClickListener { back() }
        top.addView(back, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The counter is 1-based, so at step 2 it shows "03 / 07".
        top.addView(ui.text("%02d / %02d".format(step + 1, total), 10f, C.GREY, ui.wide7))
        p.addView(top)

        val barRow = ui.hbox()
        val done = View(activity); done.setBackgroundColor(C.OR)
        // The two views share the width by weight. At step 2 the filled part gets weight 3 and the
        // rest gets weight 4, which fills 3/7 of the bar.
        barRow.addView(done, LinearLayout.LayoutParams(0, ui.dp(3), (step + 1).toFloat()))
        val rest = View(activity); rest.setBackgroundColor(C.LINE)
        barRow.addView(rest, LinearLayout.LayoutParams(0, ui.dp(3), (total - step - 1).toFloat()))
        p.addView(barRow)

        // `else` catches step 6, which is the commitment screen.
        when (step) {
            0 -> stepWelcome(p)
            1 -> stepName(p)
            2 -> stepReason(p)
            3 -> stepPartner(p)
            4 -> stepPassword(p)
            5 -> stepTimes(p)
            else -> stepCommit(p)
        }

        val sc = ScrollView(activity)
        sc.isFillViewport = true
        sc.addView(p)
        box.addView(sc)
    }

    private fun title(p: LinearLayout, t: String, sub: String? = null) {
        val tv = ui.text(t, 30f, C.INK, ui.wide)
        tv.setPadding(ui.dp(20), ui.dp(30), ui.dp(20), ui.dp(14))
        tv.setLineSpacing(0f, 1.05f)
        p.addView(tv)
        if (sub != null) {
            val s = ui.text(sub, 11f, 0xFF444444.toInt())
            s.setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(26))
            s.setLineSpacing(0f, 1.6f)
            p.addView(s)
        }
    }

    /**
     * The field has no background of its own. A 2dp full-width line under it takes its place, and
     * the caller reads the text back from the returned `EditText`.
     */
    private fun input(p: LinearLayout, hint: String, value: String, type: Int): EditText {
        val e = EditText(activity)
        e.setText(value)
        e.hint = hint
        e.inputType = type
        e.textSize = 22f
        e.typeface = ui.bodyBold
        e.setTextColor(C.INK)
        e.setHintTextColor(0x55000000)
        e.background = null
        e.setPadding(0, ui.dp(10), 0, ui.dp(10))
        val wrapBox = ui.vbox()
        wrapBox.setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(20))
        wrapBox.addView(e)
        val line = View(activity); line.setBackgroundColor(C.INK)
        wrapBox.addView(line, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(2)))
        p.addView(wrapBox)
        return e
    }

    private fun next(p: LinearLayout, label: String = "CONTINUAR", action: () -> Unit) {
        ui.spacer(p)
        val w = ui.vbox()
        w.setPadding(ui.dp(20), ui.dp(24), ui.dp(20), ui.dp(24))
        val b = ui.text("$label  →", 14f, C.BG, ui.wide7)
        b.gravity = Gravity.CENTER
        b.setBackgroundColor(C.INK)
        b.setPadding(0, ui.dp(20), 0, ui.dp(20))
        b.setOnClickListener { action() }
        w.addView(b)
        p.addView(w)
    }

    private fun stepWelcome(p: LinearLayout) {
        val anchor = ui.text("⚓", 90f, C.OR, ui.wide)
        anchor.setPadding(ui.dp(16), ui.dp(30), 0, 0)
        p.addView(anchor)
        title(p, "Bem-vindo\nao Âncora.",
            "“A esperança que temos é como âncora da alma, segura e firme.” Hebreus 6:19\n\nUm caminho de liberdade dos pecados da carne, com Deus. Vamos preparar tudo em 1 minuto.")
        next(p, "COMEÇAR") { go() }
    }

    private fun stepName(p: LinearLayout) {
        title(p, "Como você\nse chama?", "Assim o Âncora fala com você pelo nome.")
        val e = input(p, "Seu nome", name, TEXT)
        // The trimmed name is stored only when it is non-blank and Continue is pressed. Going back
        // without pressing it keeps the old value.
        next(p) { val v = e.text.toString().trim(); if (v.isBlank()) toast("Digite o seu nome.") else { name = v; go() } }
    }

    private fun stepReason(p: LinearLayout) {
        // Only the first word of the name is used: "Ana Maria" becomes "Ana", and a name with no
        // space is used whole.
        title(p, "Por quem você\nquer ser livre,\n${name.substringBefore(' ')}?", "Escolha uma ou mais opções. Vamos lembrar você disso na hora da tentação.")
        for (o in options) {
            val sel = o in reasons
            ui.actionRow(p, o, if (sel) "✓" else "", sel) {
                // `sel` is captured when the row is built. That is correct here only because every
                // tap re-renders, which rebuilds the rows with fresh values.
                if (sel) reasons.remove(o) else reasons.add(o); render()
            }
        }
        p.addView(ui.line())
        next(p) { if (reasons.isEmpty()) toast("Escolha pelo menos uma.") else go() }
    }

    private fun stepPartner(p: LinearLayout) {
        title(p, "Quem caminha\ncom você?",
            "Seu parceiro de oração: alguém de confiança que guarda a senha, ora por você e atende na hora do SOS. Pode ser o pastor, um líder, um amigo ou o cônjuge.")
        val n = input(p, "Nome do parceiro", partner, TEXT)
        val ph = input(p, "Telefone (opcional)", phone, InputType.TYPE_CLASS_PHONE)
        next(p) {
            val v = n.text.toString().trim()
            if (v.isBlank()) toast("Digite o nome do parceiro.") else {
                partner = v
                phone = ph.text.toString().trim()
                go()
            }
        }
    }

    private fun stepPassword(p: LinearLayout) {
        val first = partner.substringBefore(' ')
        // Once a password exists, this step only confirms it and moves on. Going back to step 4
        // after saving therefore never asks for the password again.
        if (Store.hasPassword(activity)) {
            title(p, "Senha já\ndefinida ✓", "A senha do parceiro continua a mesma.")
            next(p) { go() }
            return
        }
        title(p, "Entregue o\ncelular a\n$first.",
            "$first, crie uma senha que só você saiba. Sem ela, a proteção não pode ser desligada. Mesmo com a senha, desligar leva 24 horas.")
        val a = input(p, "Senha (mínimo 6)", "", PASS)
        val b = input(p, "Repita a senha", "", PASS)
        // Unlike the other answers, the password goes to `Store` right away, before the commitment
        // step. The length rule is checked before the match rule.
        next(p, "SALVAR SENHA") {
            val x = a.text.toString(); val y = b.text.toString()
            when {
                x.length < 6 -> toast("Mínimo 6 caracteres.")
                x != y -> toast("As senhas não conferem.")
                else -> { pw = x; Store.setPassword(activity, x); go() }
            }
        }
    }

    private fun stepTimes(p: LinearLayout) {
        title(p, "Seus horários\ncom Deus.", "Vamos lembrar você de orar ao acordar e antes de dormir. Toque para mudar.")
        ui.statusRow(p, "AO ACORDAR · TOQUE PARA MUDAR", "☀ Oração da manhã", C.OR, hhmm(morning)) {
            // Times are kept as minutes since midnight and are split back into hour and minute for
            // the 24-hour picker. For example, 7:30 is stored as 450.
            TimePickerDialog(activity, { _, h, m -> morning = h * 60 + m; render() }, morning / 60, morning % 60, true).show()
        }
        // The shown time is one hour after the morning time and wraps past midnight. A morning
        // time of 23:30 is 1410, and (1410 + 60) % 1440 = 30, which shows 00:30. This row cannot
        // be tapped.
        ui.statusRow(p, "1 HORA DEPOIS", "📖 Palavra do dia", C.INK, hhmm((morning + 60) % (24 * 60)))
        ui.statusRow(p, "ANTES DE DORMIR · TOQUE PARA MUDAR", "☾ Oração da noite", C.INK, hhmm(night)) {
            TimePickerDialog(activity, { _, h, m -> night = h * 60 + m; render() }, night / 60, night % 60, true).show()
        }
        p.addView(ui.line())
        next(p) { go() }
    }

    private fun stepCommit(p: LinearLayout) {
        title(p, "Meu\ncompromisso.")
        val t = ui.text(
            "Eu, $name, decido hoje buscar a liberdade com Deus.\n\n" +
            "Faço isso por ${joinReasons(reasons)}.\n\n" +
            "Vou fugir da tentação, vigiar e orar todos os dias. E se eu cair, vou me levantar, porque as misericórdias de Deus se renovam cada manhã.\n\n" +
            "$partner caminha comigo.", 13f)
        t.setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(18))
        t.setLineSpacing(0f, 1.6f)
        p.addView(t)
        val verse = ui.text("“Posso todas as coisas naquele que me fortalece.” Filipenses 4:13",
            11f, C.OR)
        verse.setPadding(ui.dp(20), 0, ui.dp(20), 0)
        p.addView(verse)
        // The answers are saved and the onboarded flag is set before `Reminders.setup` runs.
        // `onFinish` is called last.
        next(p, "AMÉM · ATIVAR PROTEÇÃO") {
            Store.setName(activity, name)
            Store.setReason(activity, reasons.joinToString("|"))
            Store.setPartnerName(activity, partner)
            Store.setPhone(activity, phone)
            Store.setTimes(activity, morning, night)
            Store.setOnboarded(activity)
            Reminders.setup(activity)
            onFinish()
        }
    }

    /**
     * This gives short feedback for a failed check, and the user stays on the same step.
     */
    private fun toast(s: String) = Toast.makeText(activity, s, Toast.LENGTH_SHORT).show()

    /** Minutos desde a meia-noite como "HH:MM": 450 vira "07:30". */
    private fun hhmm(min: Int) = "%02d:%02d".format(min / 60, min % 60)

    /** Motivos numa frase: "a", "a e b", "a, b e c", em minúsculas. */
    private fun joinReasons(r: Collection<String>): String {
        val l = r.map { it.lowercase() }
        return if (l.size < 2) l.joinToString() else l.dropLast(1).joinToString(", ") + " e " + l.last()
    }
}
