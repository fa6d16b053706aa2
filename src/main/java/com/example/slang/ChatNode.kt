/*
 * Gives read access to a UI node tree: text, bounds, flags, children, lookup by view id and
 * refreshing.
 */
package com.example.slang

interface ChatNode {
    val packageName: String
    val windowId: Int
    val viewId: String?
    val editable: Boolean
    val password: Boolean
    val bounds: Box?
    val visible: Boolean

    fun text(): String?
    fun children(): List<ChatNode>
    fun findById(id: String): List<ChatNode>
    /**
     * Returns no runs unless an implementation overrides it.
     */
    fun characterRuns(expected: String, start: Int, end: Int): List<InlineRun> = emptyList()
    fun refresh(): Boolean
}
