/*
 * Orders line pairs by bottom edge, lowest on screen first, ignoring each pair's second value.
 */
package com.example.slang

class LineBottomDescending : Comparator<Pair<WindowTextAccess.Line, *>> {
    override fun compare(a: Pair<WindowTextAccess.Line, *>, b: Pair<WindowTextAccess.Line, *>): Int =
        b.first.bounds.bottom.compareTo(a.first.bounds.bottom)
}
