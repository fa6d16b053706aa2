/*
 * A plain screen rectangle in pixels, with the same edge meaning as android.graphics.Rect (right
 * and bottom are exclusive ends), but a value type: it compares by its edges, works as a map key
 * and can be copied with one edge changed.
 */
package com.example.slang

data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * True when other lies wholly inside this box; shared edges count as inside, so a box contains
     * itself. Example: Box(0, 0, 100, 50) contains Box(10, 0, 100, 20) but not Box(10, 0, 101, 20).
     */
    fun contains(other: Box): Boolean =
        other.left >= left && other.top >= top && other.right <= right && other.bottom <= bottom
}
