/*
 * Places a box of a given size under an anchor box, inside a viewport and clear of obstacles. It
 * returns null when no such spot exists.
 */
package com.example.slang

object AnchoredCardPlacement {
    fun controlsBelow(
        card: Box,
        viewport: Box,
        obstacles: List<Box>,
        height: Int,
        gap: Int
    ): Box? {
        if (height <= 0 || gap < 0) return null
        val top = card.bottom + gap
        val panel = Box(card.left, top, card.right, top + height)
        return panel.takeIf {
            // The overlap test is strict, so a panel that only touches an obstacle's edge still
            // fits.
            viewport.contains(it) && obstacles.none {
                obstacle -> it.left < obstacle.right && it.right > obstacle.left &&
                    it.top < obstacle.bottom && it.bottom > obstacle.top
            }
        }
    }

    fun below(
        message: Box,
        viewport: Box,
        obstacles: List<Box>,
        width: Int,
        height: Int,
        gap: Int
    ): Box? {
        if (width <= 0 || height <= 0 || width > viewport.right - viewport.left) return null
        // Aligns to whichever message edge has more room beside it, then clamps into the viewport.
        // For example, with viewport 0..1000, message 700..900 and width 300, it picks
        // 900-300=600.
        val left = (if (message.left - viewport.left > viewport.right - message.right)
            message.right - width else message.left).coerceIn(viewport.left, viewport.right - width)
        val right = left + width
        var top = maxOf(message.bottom + gap, viewport.top)

        // Obstacles are walked top-down: each one sharing columns pushes the box below it, and the
        // walk stops at the first one that leaves room above.
        for (obstacle in obstacles.sortedBy { it.top }) {
            if (obstacle.right <= left || obstacle.left >= right || obstacle.bottom + gap <= top) continue
            if (top + height + gap <= obstacle.top) break
            top = obstacle.bottom + gap
        }
        return Box(left, top, right, top + height).takeIf { viewport.contains(it) }
    }
}
