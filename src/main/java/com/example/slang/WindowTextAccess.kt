/*
 * Reads the visible text of the focused application window for the debug window-reading test.
 * current names that window when the allowed predicate accepts its package; read walks its node
 * tree once and returns every visible, non-editable text line with its screen box, the boxes of
 * the composer row (the input field and the icon buttons beside it) and the window's own box. A
 * generation counter tells one showing of a window from the next: invalidate bumps it, so a
 * Window taken earlier no longer equals current() and everything keyed to it goes stale.
 */
package com.example.slang

class WindowTextAccess(
    private val root: () -> ChatNode?,
    private val allowed: (String) -> Boolean
) {
    /**
     * Equal only for the same window id, package and generation, so comparing with current() tells
     * whether a pinned window is still the one shown.
     */
    data class Window(val id: Int, val packageName: String, val generation: Long)

    /**
     * One visible text node: its exact text (so per-character bounds can be asked of node later),
     * its screen box and the node itself.
     */
    data class Line(val text: String, val bounds: Box, val node: ChatNode)

    /**
     * text joins the lines in tree order, one per line; controls are obstacles a card must not
     * cover; bounds is the window root's box in screen pixels.
     */
    data class Snapshot(val text: String, val lines: List<Line>, val controls: List<Box>, val bounds: Box)

    private var generation = 0L

    fun current(): Window? = root()?.let(::windowOf)

    /**
     * Null when the focused window is no longer window, or when it changed while the tree was
     * walked (a node from another window, the root gone, or a new generation afterwards).
     */
    fun read(window: Window): Snapshot? {
        val top = root() ?: return null
        if (windowOf(top) != window) return null
        val bounds = top.bounds ?: return null
        val lines = mutableListOf<Line>()
        val controls = mutableListOf<Box>()
        if (!collect(top, window.id, 0, lines, controls)) return null
        // The app keeps running while its tree is read node by node, so the same window must still
        // be shown afterwards; otherwise the lines could mix two screens.
        if (!top.refresh() || current() != window) return null
        return Snapshot(lines.joinToString("\n", transform = Line::text), lines, controls, bounds)
    }

    fun invalidate() {
        generation++
    }

    /**
     * Starts a new generation when the pinned window's screen changed (windowStateChanged) or when
     * another window took its place, and returns whether it did. A window change that leaves the
     * same window in front, such as this service adding its own overlay, keeps the generation, so
     * showing a card cannot drop it again.
     */
    fun invalidateOnChange(window: Window, windowStateChanged: Boolean): Boolean {
        // A window from an earlier generation was already dropped; there is nothing left to clear.
        if (window.generation != generation) return false
        if (!windowStateChanged && current() == window) return false
        invalidate()
        return true
    }

    private fun windowOf(node: ChatNode): Window? =
        node.packageName.takeIf(allowed)?.let { Window(node.windowId, it, generation) }

    /**
     * Depth-first, so lines come out in screen reading order for ordinary layouts. Returns false
     * when a node belongs to another window, which means the tree was swapped while reading.
     */
    private fun collect(node: ChatNode, windowId: Int, depth: Int, lines: MutableList<Line>, controls: MutableList<Box>): Boolean {
        if (node.windowId != windowId) return false
        // Deep trees are cut off instead of risking the stack; chat text sits far above this depth.
        if (depth > 48) return true
        val text = node.text()
        val box = node.bounds
        // Typed text, passwords, hidden and empty nodes are never read.
        if (node.visible && !node.editable && !node.password && !text.isNullOrBlank() &&
            box != null && box.right > box.left && box.bottom > box.top
        ) lines += Line(text, box, node)
        val children = node.children()
        // The composer row: each visible input field, and the text-less siblings (send, camera,
        // emoji buttons) whose middle lies within the field's height.
        children.filter { it.visible && it.editable }.forEach { composer ->
            val field = composer.bounds ?: return@forEach
            controls += field
            children.forEach { sibling ->
                val button = sibling.bounds
                if (sibling !== composer && sibling.visible && !sibling.editable && sibling.text().isNullOrBlank() &&
                    button != null && (button.top + button.bottom) / 2 in field.top until field.bottom
                ) controls += button
            }
        }
        return children.all { collect(it, windowId, depth + 1, lines, controls) }
    }
}
