/*
 * guard snapshots the revision, and its check fails after any later invalidate, rechecked after
 * contextIsCurrent runs.
 */
package com.example.slang

class MessageRefreshGeneration {
    private var revision = 0L

    fun invalidate() {
        revision++
    }

    fun guard(contextIsCurrent: () -> Boolean): () -> Boolean {
        val started = revision
        return { revision == started && contextIsCurrent() && revision == started }
    }
}
