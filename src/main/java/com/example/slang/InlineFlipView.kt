/*
 * Draws a bitmap framed by corner brackets with a small tag above it. When a mask colour is given,
 * it covers the bitmap with that colour made opaque and flips between the bitmap and five logo
 * images on a timed cycle. Each draw takes its face, flip offset and scale from LogoCycle at the
 * time elapsed since the cycle epoch, then schedules the next redraw. Every attach, draw, tick and
 * click first consults allowed(), and a single false or exception hides the view for good. Clicks
 * that pass call onOpen.
 */
package com.example.slang

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import androidx.core.view.ViewCompat
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class InlineFlipView(
    context: Context,
    private val original: Bitmap,
    maskColor: Int?,
    term: String,
    private val allowed: () -> Boolean,
    private val textFaceLabel: String = "tekst",
    private val logoLabelPrefix: String = "",
    private val onOpen: () -> Unit,
) : View(context) {

    private val density = resources.displayMetrics.density
    /**
     * Rounded and never below 2: density 0.5 gives 1.5, which rounds to 2, and density 2 gives 6.
     */
    val paddingPx = max((density * 3).roundToInt(), 2)
    val labelHeightPx = (density * 15).roundToInt()
    /**
     * Lazy because it reads coverColor, which is declared below. Darkness means weighted luma
     * under 145, so pure red (about 54) counts as dark.
     */
    private val logos: List<Bitmap> by lazy {
        val dark = coverColor?.let {
            ((0.2126f * Color.red(it)) + (0.7152f * Color.green(it)) +
                (0.0722f * Color.blue(it))) < 145f
        } ?: false
        List(5) { index ->
            LogoCandidates.image(context, index, dark)
        }
    }
    /**
     * Bitmap area inside the padding and below the label strip. Density 2 with a 100x40 bitmap
     * gives 6,36 to 106,76.
     */
    private val inner = RectF(
        paddingPx.toFloat(), (paddingPx + labelHeightPx).toFloat(),
        (paddingPx + original.width).toFloat(),
        (paddingPx + labelHeightPx + original.height).toFloat(),
    )
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Alpha is forced to opaque, so 0x40112233 becomes 0xFF112233.
     */
    private val coverColor = maskColor?.let { it or (0xFF shl 24) }
    private val logoColor = coverColor?.let {
        val bg = (0.2126f * Color.red(it)) + (0.7152f * Color.green(it)) +
            (0.0722f * Color.blue(it))
        if (bg < 145f) Color.rgb(237, 244, 255) else Color.rgb(20, 39, 75)
    } ?: Color.rgb(20, 39, 75)
    /**
     * Origin for elapsed time, copied from the cycle epoch on attach.
     */
    private var startedAt = 0L
    private var running = false
    /**
     * Sticky: once allowed() fails it stays true and stops all scheduling and drawing.
     */
    private var invalidated = false
    /**
     * Face last reported to accessibility, so the state description changes only when the face
     * does.
     */
    private var lastFace: LogoFace? = null

    /**
     * Delayed redraw used between flips. It rechecks the gate because it may fire long after it
     * was posted.
     */
    private val drawTick = Runnable {
        if (running && !invalidated && checkAllowed()) {
            postInvalidateOnAnimation()
        }
    }

    init {
        contentDescription = "Slängi tähendus: $term"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isClickable = true
        isFocusable = true
        setWillNotDraw(false)
        background = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for padding on both sides of the bitmap plus the label strip on top.
        setMeasuredDimension(
            resolveSize(paddingPx * 2 + original.width, widthMeasureSpec),
            resolveSize(paddingPx * 2 + original.height + labelHeightPx, heightMeasureSpec),
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Touches the lazy logo list so the images load before the first draw, and only when a
        // cover exists.
        if (coverColor != null) logos
        startedAt = LogoCandidates.cycleEpoch
        running = true
        if (checkAllowed()) postInvalidateOnAnimation()
    }

    override fun onDetachedFromWindow() {
        running = false
        removeCallbacks(drawTick)
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // A hidden view drops its pending tick, and becoming visible restarts drawing if the view
        // is still running and not invalidated.
        if (visibility != VISIBLE) removeCallbacks(drawTick)
        else if (running && !invalidated) postInvalidateOnAnimation()
    }

    override fun performClick(): Boolean {
        if (!checkAllowed()) return false
        super.performClick()
        // The gate is checked again after super, since a click listener may run there and change
        // it.
        if (!checkAllowed()) return false
        onOpen()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        if (!running || !checkAllowed() || original.isRecycled) return
        super.onDraw(canvas)
        // Clamped so that an epoch ahead of uptime counts as zero.
        val elapsed = (SystemClock.uptimeMillis() - startedAt).coerceAtLeast(0L)
        var animating = false
        coverColor?.let { solid ->
            paint.style = Paint.Style.FILL
            paint.color = solid
            canvas.drawRect(inner, paint)
            val frame = LogoCycle.frameAt(elapsed)
            val showLogo = frame.face.logoIndex != null
            animating = frame.animating
            if (lastFace != frame.face) {
                lastFace = frame.face
                ViewCompat.setStateDescription(
                    this,
                    frame.face.logoIndex?.let {
                        "Logo ${it + 1}/5"
                    } ?: "Originaaltekst",
                )
            }
            val save = canvas.save()
            // Clipping keeps the shifted and squashed face inside the cover.
            canvas.clipRect(inner)
            canvas.translate(0f, frame.offsetY * inner.height())
            canvas.scale(1f, frame.scaleY, inner.centerX(), inner.centerY())
            if (showLogo) drawLogo(canvas, frame.face.logoIndex)
            else canvas.drawBitmap(original, null, inner, paint)
            canvas.restoreToCount(save)
        }
        drawCorners(canvas)
        drawVariantLabel(
            canvas, if (coverColor == null) LogoFace(null) else LogoCycle.frameAt(elapsed).face,
        )

        removeCallbacks(drawTick)
        if (running && !invalidated && isShown) {
            if (animating) {
                postInvalidateOnAnimation()
            } else {
                // The idle wait ends at the next hold boundary or after GUARD_MS, whichever is
                // sooner: elapsed 4500 waits 80, and elapsed 5990 waits 10.
                val nextBoundary = HOLD_MS - (elapsed % HOLD_MS)
                postDelayed(drawTick, GUARD_MS.coerceAtMost(nextBoundary))
            }
        }
    }

    private fun drawLogo(canvas: Canvas, index: Int) {
        val logo = logos[index]
        // Fits inside and centres: a 200x100 logo in a 100x40 area scales by 0.4 to 80x40, leaving
        // 10 px on either side.
        val scale = min(inner.width() / logo.width, inner.height() / logo.height)
        val width = logo.width * scale
        val height = logo.height * scale
        val target = RectF(
            inner.centerX() - width / 2,
            inner.centerY() - height / 2,
            inner.centerX() + width / 2,
            inner.centerY() + height / 2,
        )
        paint.style = Paint.Style.FILL
        // An opaque paint colour keeps the bitmap at full alpha.
        paint.color = Color.WHITE
        canvas.drawBitmap(logo, null, target, paint)
    }

    private fun drawVariantLabel(canvas: Canvas, face: LogoFace) {
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.LEFT
        paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        paint.textSize = density * 10f
        val label = face.logoIndex?.let {
            "$logoLabelPrefix${it + 1}/5"
        } ?: textFaceLabel
        // Text width plus a 2dp margin on each side, capped at the view width.
        val tagWidth = min(
            paint.measureText(label) + 4f * density,
            width.toFloat(),
        )
        // Original text gets a blue tag with white text, and logos get a white tag with black
        // text.
        paint.color = if (face.logoIndex == null) Color.rgb(30, 105, 255) else Color.WHITE
        canvas.drawRoundRect(
            0f,
            0f,
            tagWidth,
            labelHeightPx.toFloat(),
            2f * density,
            2f * density,
            paint,
        )
        paint.color = if (face.logoIndex != null) Color.BLACK else Color.WHITE
        // The baseline sits at 78% of the strip height so the bold text fits inside the tag.
        canvas.drawText(label, 2f * density, labelHeightPx * 0.78f, paint)
    }

    private fun drawCorners(canvas: Canvas) {
        paint.style = Paint.Style.STROKE
        paint.color = Color.rgb(30, 105, 255)
        paint.strokeWidth = max(1.5f * density, 1f)
        paint.strokeCap = Paint.Cap.SQUARE
        // A half-stroke inset keeps the strokes inside the view bounds.
        val inset = paint.strokeWidth / 2
        val left = inset
        val top = labelHeightPx + inset
        val right = paddingPx * 2 + original.width - inset
        val bottom = paddingPx * 2 + original.height + labelHeightPx - inset
        // Density 2 with a 100x40 bitmap gives min(14, 109*0.23≈25.1, 49*0.30=14.7), which is 14.
        val length = min(
            7f * density,
            min((right - left) * 0.23f, (bottom - top) * 0.30f),
        )
        for (x in floatArrayOf(left, right)) {
            for (y in floatArrayOf(top, bottom)) {
                val horizontal = x + if (x == left) length else -length
                canvas.drawLine(x, y, horizontal, y, paint)
                val vertical = y + if (y == top) length else -length
                canvas.drawLine(x, y, x, vertical, paint)
            }
        }
        // The shared paint is set back to FILL for the next drawing step.
        paint.style = Paint.Style.FILL
    }

    private fun checkAllowed(): Boolean {
        if (invalidated) return false
        // A thrown exception counts as disallowed.
        val current = runCatching { allowed() }.getOrDefault(false)
        if (!current) {
            invalidated = true
            removeCallbacks(drawTick)
            isClickable = false
            // Hiding also triggers onVisibilityChanged, which clears the tick again.
            visibility = INVISIBLE
        }
        return current
    }

    private companion object {
        const val FLIP_MS = 300L
        /**
         * Length of a steady face; idle scheduling aligns to its multiples.
         */
        const val HOLD_MS = 2_000L
        const val GUARD_MS = 80L
    }
}
