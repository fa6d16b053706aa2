/*
 * Starts at most one background dictionary refresh at a time after an authorized chat, with
 * requests at least fifteen minutes apart. The worker asks the feed for its version using the
 * cache's current etag. It fetches the release only when a valid, different release is offered,
 * then installs it through the cache. Before each step it re-checks that chat is still allowed and
 * that source() still returns the same feed object, and gives up otherwise.
 */
package com.example.slang

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

class DictionaryRefresh(
    private val cache: DictionaryReleaseCache,
    private val executor: Executor,
    private val source: () -> ReviewedDictionaryFeed?,
    private val elapsedMillis: () -> Long,
) {
    @Volatile private var active = false
    @Volatile private var lastRequest: Long? = null

    @Synchronized
    fun onAuthorizedChat(
        allowed: () -> Boolean,
        onInstalled: () -> Unit,
    ) {
        if (active || !allowed()) return
        val now = elapsedMillis()
        // lastRequest is set by the worker, not here: with a request at 1_000 ms and now at
        // 600_000 ms, the gap of 599_000 is under 900_000, so nothing starts.
        if (lastRequest?.let { now - it < MIN_REFRESH_INTERVAL } == true) return
        val feed = runCatching { source() }.getOrNull() ?: return
        // The refresh goes on only while chat is allowed and the same feed is still configured.
        val stillAllowed = {
            allowed() && runCatching { source() }.getOrNull() === feed
        }
        // This flag is set before scheduling and cleared in the worker's finally block or on
        // rejection, so a later call can start again.
        active = true
        try {
            executor.execute {
                try {
                    if (!stillAllowed()) return@execute
                    lastRequest = elapsedMillis()
                    val etag = cache.etag()
                    if (!stillAllowed()) return@execute
                    val info = feed.version(etag)
                    val metadata = DictionaryReleaseMetadata(
                        version = info.version,
                        sha256 = info.sha256,
                        bytes = info.bytes,
                    )
                    if (!metadata.valid || info.etag != metadata.etag || info.etag == etag) {
                        return@execute
                    }
                    if (!stillAllowed()) return@execute
                    val body = feed.release(metadata.version) ?: return@execute
                    if (stillAllowed() && cache.install(metadata, body) && stillAllowed()) {
                        onInstalled()
                    }
                } catch (_: Exception) {
                } finally {
                    active = false
                }
            }
        } catch (_: RejectedExecutionException) {
            active = false
        }
    }

    private companion object {
        const val MIN_REFRESH_INTERVAL = 15 * 60 * 1_000L
    }
}
