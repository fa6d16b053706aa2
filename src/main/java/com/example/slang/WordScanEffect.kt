/*
 * The scan laid over one slang word. start() runs a short sweep: a beam crosses the word from left
 * to right and the gold text layer handed over with setGoldLayer is uncovered behind it. Without
 * start(), or when system animators are off, it shows the steady state at once: the gold layer
 * whole and no beam. With keepBitmapText there is no text layer of its own (the app's real text
 * shows through), so the effect frames the word with a gold outline instead.
 */
package com.example.slang

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import kotlin.math.min

class WordScanEffect(context: Context, private val keepBitmapText: Boolean) : View(context) {
    private var gold: View? = null
    private var animation: ValueAnimator? = null
    private var t = DURATION  // animation parameter (ms); steady state
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    init {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
    }

    /** The layer this effect uncovers; shown whole until start() is called. */
    fun setGoldLayer(view: View) {
        gold = view
        reveal()
    }

    /** Plays the sweep once; with animators off (API O+) it goes straight to the steady state. */
    fun start() {
        animation?.cancel()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()) {
            t = 0f
            animation = ValueAnimator.ofFloat(0f, DURATION).apply {
                duration = DURATION.toLong(); interpolator = LinearInterpolator()
                addUpdateListener { t = it.animatedValue as Float; reveal(); invalidate() }
                start()
            }
        } else {
            t = DURATION
        }
        reveal(); invalidate()
    }

    /**
     * Takes the size of the word it lies over: the largest sibling measured before it in the same
     * frame. Match-parent alone is not enough, because a wrap-content frame inside a scrolling
     * column measures its one match-parent child with an unbounded height, which would leave the
     * effect zero pixels tall.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var wordWidth = 0; var wordHeight = 0
        (parent as? ViewGroup)?.let { frame ->
            for (index in 0 until frame.childCount) {
                val sibling = frame.getChildAt(index)
                if (sibling === this) break
                wordWidth = maxOf(wordWidth, sibling.measuredWidth); wordHeight = maxOf(wordHeight, sibling.measuredHeight)
            }
        }
        setMeasuredDimension(resolveSize(wordWidth, widthMeasureSpec), resolveSize(wordHeight, heightMeasureSpec))
    }

    override fun onDetachedFromWindow() {
        animation?.cancel(); animation = null
        t = DURATION; reveal()
        super.onDetachedFromWindow()
    }

    // Clips the gold layer to the part the beam has passed; the steady state removes the clip.
    private fun reveal() {
        val layer = gold ?: return
        layer.clipBounds = if (t >= DURATION) null else Rect(0, 0, (layer.width * t / DURATION).toInt(), layer.height)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val u = min(w, h)
        if (keepBitmapText) {
            // A gold frame just inside the edges marks the word that the app itself draws.
            ink.color = YO_BRAND_GOLD
            ink.strokeWidth = u * 0.08f
            val inset = ink.strokeWidth / 2f
            c.drawRoundRect(inset, inset, w - inset, h - inset, u * 0.18f, u * 0.18f, ink)
        }
        if (t < DURATION) {
            // The beam at p = t / DURATION, fading in over the first and out over the last tenth.
            val p = t / DURATION
            val x = w * p
            ink.color = BEAM
            ink.strokeWidth = u * 0.12f
            ink.alpha = (255 * min(1f, min(p * 10f, (1f - p) * 10f))).toInt()
            c.drawLine(x, h * 0.1f, x, h * 0.9f, ink)
        }
    }

    private companion object {
        const val DURATION = 700f
        // The scan blue of ScanLogo's beam.
        const val BEAM = 0xFF72B9FF.toInt()
    }
}
