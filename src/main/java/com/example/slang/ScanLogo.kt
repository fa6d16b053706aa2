/*
 * Every frame is computed from one time value t in milliseconds and the view size: the animator
 * started on attach drives t from 0 to 1300, invalidating on each step, and onDraw derives the
 * drawable's bounds, bracket lengths and strokes, and the beam's position and fade from t.
 */
package com.example.slang

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min

/**
 * The scan mark: the front drawable, four corner brackets and one scan beam that
 * sweeps it once. Animated once when attached; when system animators are disabled
 * (API O+) it draws the steady state.
 */
open class ScanLogo(context: Context, private val play: Boolean, private val transparentMark: Boolean = false) : View(context) {
    private var animation: ValueAnimator? = null
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    init {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
        if (!transparentMark)
            background = GradientDrawable().apply { setColor(0xB3000000.toInt()); cornerRadius = 4f * context.resources.displayMetrics.density }
    }
    private val front = context.resources.getDrawable(R.drawable.yo_front, context.theme)
    private var t = 1300.0f  // animation parameter (ms); steady state

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // areAnimatorsEnabled exists only from API O, so below it a play request always animates.
        if (play && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled())) {
            t = 0f
            animation = ValueAnimator.ofFloat(0f, 1300f).apply {
                duration = 1300; interpolator = LinearInterpolator()
                addUpdateListener { t = it.animatedValue as Float; invalidate() }
                start()
            }
        }
    }
    override fun onDetachedFromWindow() { animation?.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()

        // The front drawable fits a 0.86w-by-1.14h box at 0.7 aspect, centred.
        val size = min(0.86f * w, 1.14f * h)
        // For a 100×100 view, size = min(86, 114) = 86, so the drawable spans 86 by about 60 px,
        // centred.
        front.setBounds(
            ((w - size) / 2f).toInt(), ((h - size * 0.7f) / 2f).toInt(),
            ((w + size) / 2f).toInt(), ((h + size * 0.7f) / 2f).toInt()
        )
        front.draw(c)

        val u = min(w, h); val pad = 0.06f * u
        val blue = 0xFF72B9FF.toInt()
        ink.color = blue; ink.strokeCap = Paint.Cap.ROUND

        // Brackets: TL, TR, BR, BL — each grows in and flashes on its own small stagger.
        val t0 = t
        for (i in 0..3) {
            // Bracket i starts at 80 + 30i ms and reaches full length 42 ms later, then its stroke
            // thins from 0.09u to 0.045u over 150 ms; at t = 200, bracket 1 has bt = 90, a = 0.68
            // and width about 0.076u.
            val bt = t0 - 80f - i * 30f
            // A transparent mark always draws full-length brackets, thin until their stagger
            // passes.
            if (bt <= 0f && !transparentMark) continue
            val s = if (transparentMark) 1f else (bt / 42f).coerceIn(0f, 1f)
            val a = if (bt <= 0f) 0f else s * (1f - ((bt - 42f) / 150f).coerceIn(0f, 1f))
            ink.strokeWidth = u * (0.045f + a * 0.045f)
            val sx = if (i == 0 || i == 3) 1 else -1; val sy = if (i < 2) 1 else -1
            val ox = if (sx > 0) pad else w - pad; val oy = if (sy > 0) pad else h - pad
            val arm = u * 0.22f * s
            c.drawLine(ox, oy, ox + sx * arm, oy, ink); c.drawLine(ox, oy, ox, oy + sy * arm, ink)
        }

        // One scan beam sweeps top to bottom between 480 and 1220 ms, fading at both ends.
        if (t0 in 480f..1220f) {
            // At t = 850, p = 0.5 and the beam sits midway; alpha ramps over the first and last
            // tenth.
            val p = (t0 - 480f) / 740f
            val y = pad + (h - 2 * pad) * p
            ink.strokeWidth = u * 0.055f
            // The next onDraw resets ink.color, restoring full alpha, so this fade never reaches
            // the brackets.
            ink.alpha = (255 * min(1f, min(p * 10f, (1f - p) * 10f))).toInt()
            c.drawLine(pad, y, w - pad, y, ink)
        }
    }
}
