/*
 * Maps elapsed time to the logo face and the flip to draw. Intervals of 2000 ms alternate between
 * the null face and logos 0 to 4, and each interval after the first opens with a 300 ms flip.
 */
package com.example.slang

import kotlin.math.abs
import kotlin.math.cos

object LogoCycle {
    const val INTERVAL_MS = 2_000L
    private const val FLIP_MS = 300L
    private const val LOGO_COUNT = 5L

    fun faceAt(elapsedMs: Long): LogoFace {
        val interval = elapsedMs.coerceAtLeast(0L) / INTERVAL_MS
        return if (interval % 2L == 0L) {
            LogoFace(null)
        } else {
            // Example: 6500 ms is interval 3, so the logo is 3 / 2 % 5 = 1.
            LogoFace((interval / 2L % LOGO_COUNT).toInt())
        }
    }

    fun frameAt(elapsedMs: Long): LogoTransition {
        val elapsed = elapsedMs.coerceAtLeast(0L)
        val interval = elapsed / INTERVAL_MS
        val intoInterval = elapsed % INTERVAL_MS
        val destination = faceAt(elapsed)
        if (interval == 0L || intoInterval >= FLIP_MS) return LogoTransition(destination, 1f, false)
        val progress = intoInterval / FLIP_MS.toDouble()
        // For the first 150 ms the previous interval's face shows while its width shrinks to zero
        // and the offset moves toward -0.2. After that, the new face widens again as the offset
        // falls from 0.2 to 0.
        val displayed = if (intoInterval < FLIP_MS / 2) faceAt(interval * INTERVAL_MS - INTERVAL_MS) else destination
        return LogoTransition(
            face = displayed,
            scaleY = abs(cos(Math.PI * progress)).toFloat().coerceIn(0f, 1f),
            animating = true,
            offsetY = when {
                intoInterval == 0L -> 0f
                intoInterval < FLIP_MS / 2 -> -0.2f * (intoInterval / (FLIP_MS / 2f))
                else -> 0.2f * ((FLIP_MS - intoInterval) / (FLIP_MS / 2f))
            },
        )
    }
}
