/*
 * Builds the Android views for the app's panels: text views, vertical and horizontal boxes,
 * divider lines, spacers and oval drawables, plus composite rows that append themselves to a
 * caller's LinearLayout. Typefaces are loaded once, when the class is constructed, and shared by
 * every view it makes. Before their content, big, statusRow, actionRow and foot each add a divider
 * line; head does not. The row builders return the TextViews that callers update later. All sizes
 * go through dp, so they scale with the activity's screen density.
 */
package com.cyroza.app

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Widget toolkit: builds the recurring rows, texts and shapes of the panels
 * with the app's typefaces and colours.
 */
class Ui(private val activity: Activity) {

    /** Load a bundled variable font and set an exact 'wght' instance. */
    private fun load(file: String, weight: Int): Typeface? =
        try {
            // The weight is applied as a variation setting, so one font file yields several
            // weights.
            Typeface.Builder(activity.assets, "fonts/$file")
                .setFontVariationSettings("'wght' $weight")
                .build()
        } catch (e: Exception) {
            // Any failure, such as a missing asset, yields null so the fields below can fall back
            // to a system face.
            null
        }

    // Built once and passed explicitly per view (typeface param).
    val wide: Typeface = load("Orbitron.ttf", 900) ?: Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    /**
     * If the file fails to load, wide7 falls back to wide, which is then the monospace bold face,
     * so both fields hold the same face.
     */
    val wide7: Typeface = load("Orbitron.ttf", 700) ?: wide
    val body: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    val bodyBold: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    /**
     * Scales by the display density and truncates: at density 2.75, dp(1.5) gives 4.125, which
     * becomes 4 pixels.
     */
    fun dp(v: Number): Int = (v.toFloat() * activity.resources.displayMetrics.density).toInt()

    fun text(s: CharSequence, sp: Float, color: Int = C.INK, tf: Typeface = body): TextView =
        TextView(activity).apply {
            text = s
            setTextColor(color)
            // The two system sans faces render at 1.3x; every other face keeps the given size.
            typeface = tf
            // The check uses reference identity, so only these two field instances count. The
            // one-argument setTextSize is also in sp, so head's 15f title renders at 19.5sp.
            if (tf !== body && tf !== bodyBold) setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            else setTextSize(1.3f * sp)
        }

    fun vbox(): LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    fun hbox(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun line(): View = View(activity).apply {
        // Translucent black. MATCH_PARENT in the layout params gives a full-width 1dp rule.
        setBackgroundColor(C.LINE)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1))
    }

    fun spacer(p: LinearLayout) {
        // Zero height with weight 1 makes the blank view take the remaining height of a vertical
        // parent, pushing later children to the bottom.
        p.addView(View(activity), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /** oval: filled shape, with an optional (solid or dashed) outline ring. */
    fun oval(fill: Int, stroke: Int = 0, dashed: Boolean = false): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(fill)
            // A stroke colour of 0 means no ring, so a fully transparent outline cannot be
            // requested.
            if (stroke != 0) {
                // Dashed rings use 3dp dashes separated by 3dp gaps.
                if (dashed) setStroke(dp(1.5), stroke, dp(3).toFloat(), dp(3).toFloat())
                else setStroke(dp(1.5), stroke)
            }
        }

    // ---- recurring molecules ------------------------------------

    /**
     * Head row: title and optional small line (left), wide right-hand text.
     * Returns (title, right) so callers can restyle or update them.
     */
    fun head(p: LinearLayout, title: String, sub: String? = null, right: String? = null): Pair<TextView, TextView> {
        val r = hbox().apply {
            gravity = Gravity.BOTTOM
            setPadding(dp(20), 0, dp(20), dp(18))
        }
        val col = vbox()
        val tv = text(title, 15f, C.INK, bodyBold).apply { setLineSpacing(0f, 1.20f) }
        col.addView(tv)
        if (sub != null) col.addView(
            text(sub, 9f, C.GREY).apply { setPadding(0, dp(4), 0, 0) }
        )
        // Zero width with weight 1 lets the column absorb the free width, pushing the right text
        // to the end of the row.
        r.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // A null right text leaves the right cell empty.
        val pill = text(right ?: "", 28f, C.INK, wide7)
        r.addView(pill)
        p.addView(r)
        return tv to pill
    }

    /**
     * The big number: a line above a wide "00" in the given colour, with the
     * unit label anchored top-right. Returns the number view so callers can
     * update it.
     */
    fun big(p: LinearLayout, color: Int, unit: String): TextView {
        p.addView(line())
        val wrap = FrameLayout(activity)
        val num = text("00", 112f, color, wide).apply {
            // Removing the font padding and shifting the view up 8dp pulls the tall digits toward
            // the divider inside the fixed 100dp frame.
            includeFontPadding = false
            letterSpacing = -0.05f
            setPadding(dp(14), 0, 0, 0)
            translationY = -dp(8).toFloat()
            maxLines = 1
        }
        wrap.addView(num)
        // The FrameLayout gravity overlays the unit on the number's top-right corner rather than
        // placing it beside the number.
        wrap.addView(
            text(unit, 9f, C.GREY),
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
                setMargins(0, dp(8), dp(14), 0)
            }
        )
        p.addView(wrap, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(100)))
        return num
    }

    /** State-dot row: [small-title + big value] left, dot in the top-right. */
    fun statusRow(
        p: LinearLayout,
        small: String,
        title: String,
        dotColor: Int,
        value: String = "—",
        onClick: (() -> Unit)? = null
    ): TextView {
        p.addView(line())
        val ro = FrameLayout(activity)
        val r = hbox().apply {
            gravity = Gravity.BOTTOM
            setPadding(dp(20), dp(14), dp(20), dp(14))
        }
        val col = vbox()
        col.addView(text(small, 8f, C.GREY).apply { letterSpacing = 0.06f })
        col.addView(text(title, 11.5f, C.INK, bodyBold))
        r.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val v = text(value, 22f, C.INK, wide7).apply { maxLines = 1 }
        r.addView(v)
        ro.addView(r)
        // The 6dp dot is layered on the frame above the padded row, so it stays in the corner
        // whatever the row contains.
        ro.addView(View(activity).apply { background = oval(dotColor) }, FrameLayout.LayoutParams(dp(6), dp(6), Gravity.TOP or Gravity.END).apply {
            setMargins(0, dp(11), dp(12), 0)
        })
        // Only rows given a handler respond to taps.
        if (onClick != null) ro.setOnClickListener { onClick() }
        p.addView(ro)
        return v
    }

    /**
     * The action row: optional small grey keyword on top, label under it,
     * then the 36dp tile - light tile with ink symbol, or dark tile with
     * background-coloured symbol.
     */
    fun actionRow(
        p: LinearLayout,
        title: String,
        sym: String,
        dark: Boolean,
        small: String? = null,
        onClick: () -> Unit
    ): TextView {
        p.addView(line())
        val r = hbox().apply {
            val py = dp(16)
            setPadding(dp(20), py, dp(20), py)
            // The whole row, not just the tile, receives the tap.
            isClickable = true
            setOnClickListener { onClick() }
        }
        val col = vbox()
        if (small != null) col.addView(
            text(small, 8f, C.GREY).apply { letterSpacing = 0.06f }
        )
        col.addView(text(title, 11.5f, C.INK, bodyBold))
        r.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val icon = text(sym, 14f, if (dark) C.BG else C.INK, wide7).apply {
            gravity = Gravity.CENTER
            // Light tiles are white with ink text, and dark tiles invert to ink with
            // background-coloured text.
            setBackgroundColor(if (dark) C.INK else Color.WHITE)
        }
        r.addView(icon, LinearLayout.LayoutParams(dp(36), dp(36)))
        p.addView(r)
        return icon
    }

    /** Footer row (bold left text + right note). */
    fun foot(p: LinearLayout, left: String, right: String = ""): Pair<TextView, TextView> {
        p.addView(line())
        val r = hbox().apply { setPadding(dp(20), dp(14), dp(20), dp(14)) }
        val l = text(left, 10f, C.OR, bodyBold)
        val rr = text(right, 10f, C.INK)
        // The left text takes all the spare width, which keeps the right note against the end of
        // the row.
        r.addView(l, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        r.addView(rr)
        p.addView(r)
        return l to rr
    }
}
