/*
 * Breaks ties from the wrapped comparator by left edge, ascending, so lines with equal keys read
 * left to right.
 */
package com.example.slang

class LineLeftThenComparator(
    private val previous: Comparator<Pair<WindowTextAccess.Line, *>>
) : Comparator<Pair<WindowTextAccess.Line, *>> {
    override fun compare(a: Pair<WindowTextAccess.Line, *>, b: Pair<WindowTextAccess.Line, *>): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: a.first.bounds.left.compareTo(b.first.bounds.left)
}
