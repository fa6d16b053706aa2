/*
 * Adapts an AccessibilityNodeInfo to ChatNode, reading properties on each access and wrapping
 * found or child nodes in new adapters. characterRuns asks the platform for per-character screen
 * boxes of a text range and returns them as one-character runs.
 */
package com.example.slang

import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo

class AndroidChatNode(private val node: AccessibilityNodeInfo) : ChatNode {
    /**
     * A missing package name becomes an empty string.
     */
    override val packageName: String get() = node.packageName?.toString() ?: ""
    override val windowId: Int get() = node.windowId
    override val viewId: String? get() = node.viewIdResourceName
    override val visible: Boolean get() = node.isVisibleToUser
    override val editable: Boolean get() = node.isEditable
    override val password: Boolean get() = node.isPassword
    override val bounds: Box get() = Rect().also(node::getBoundsInScreen).let { Box(it.left, it.top, it.right, it.bottom) }
    override fun findById(id: String): List<ChatNode> = node.findAccessibilityNodeInfosByViewId(id).map(::AndroidChatNode)
    /**
     * Null children are dropped, so result indexes may not match child positions.
     */
    override fun children(): List<ChatNode> = (0 until node.childCount).mapNotNull(node::getChild).map(::AndroidChatNode)
    override fun refresh(): Boolean = node.refresh()
    override fun text(): String? = node.text?.toString()

    override fun characterRuns(expected: String, start: Int, end: Int): List<InlineRun> {
        // The method needs API 33 and a nonempty range within expected; otherwise it returns no
        // runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || start < 0 || end > expected.length || start >= end) return emptyList()
        val key = "android.view.accessibility.extra.DATA_TEXT_CHARACTER_LOCATION_KEY"
        if (key !in node.availableExtraData) return emptyList()
        val arguments = Bundle().apply {
            putInt("android.view.accessibility.extra.DATA_TEXT_CHARACTER_LOCATION_ARG_START_INDEX", start)
            putInt("android.view.accessibility.extra.DATA_TEXT_CHARACTER_LOCATION_ARG_LENGTH", end - start)
        }
        // Runs are returned only after a successful refresh, and only if the node is still
        // visible, not editable, not a password field, and its text still begins with expected.
        if (!node.refreshWithExtraData(key, arguments) || !visible || editable || password || node.text?.toString()?.take(expected.length) != expected) return emptyList()
        return (node.extras.getParcelableArray(key, RectF::class.java) ?: emptyArray()).mapIndexedNotNull { index, rect ->
            if (rect == null || index >= end - start) return@mapIndexedNotNull null
            // roundOut widens the float box outward to whole pixels.
            val bounds = Rect().also(rect::roundOut)
            InlineRun(start + index, start + index + 1, Box(bounds.left, bounds.top, bounds.right, bounds.bottom))
        }
    }
}
