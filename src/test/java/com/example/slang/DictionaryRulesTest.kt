package com.example.slang

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.Executor

/**
 * The dictionary release rules the refresh rests on: decoding, release validation before anything
 * is stored, a stored release that no longer checks out, and the refresh's decisions. Robolectric
 * for org.json, AtomicFile and JsonReader.
 */
@RunWith(RobolectricTestRunner::class)
class DictionaryRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val bundled = "0".repeat(64)

    private fun entry(term: String, translations: String = """"et":["vau"],"en":["wow"]""") =
        """{"term":"$term","translations":{$translations}}"""

    private fun release(vararg entries: String, version: String = "\"2\"", schema: Int = 1) =
        """{"schemaVersion":$schema,"version":$version,"entries":[${entries.joinToString(",")}]}"""

    private fun metadata(body: ByteArray, version: String = "2") =
        DictionaryReleaseMetadata(version, dictionarySha256(body), body.size)

    private val good = release(entry("sheesh", """"et":["vau"],"en":["wow"],"de":["krass"]"""), entry("🫠")).toByteArray()
    private val goodEntries = listOf(
        SlangEntry("sheesh", listOf("vau"), listOf("wow"), mapOf("et" to listOf("vau"), "en" to listOf("wow"), "de" to listOf("krass"))),
        SlangEntry("🫠", listOf("vau"), listOf("wow")),
    )

    @Test fun releaseIsStoredOnlyWhenEveryCheckPasses() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", dictionarySha256("abc".toByteArray()))
        assertEquals(goodEntries, decodeDictionaryEntries(JSONObject(String(good))))

        val cache = DictionaryReleaseCache(File(context.filesDir, "release"), bundled)
        assertNull(cache.entries())
        assertEquals("\"$bundled\"", cache.etag())
        val rejected = mapOf(
            "version not starting with a digit" to (good to metadata(good, "v2")),
            "sha256 of other bytes" to (good to DictionaryReleaseMetadata("2", dictionarySha256(good + byteArrayOf(32)), good.size)),
            "size not the body's" to (good to metadata(good).copy(bytes = good.size + 1)),
        ) + mapOf(
            "version other than the metadata's" to release(entry("x"), version = "\"3\""),
            "version as a number" to release(entry("x"), version = "2"),
            "schema 2" to release(entry("x"), schema = 2),
            "no entries" to release(),
            "duplicate terms" to release(entry(" No  Cap "), entry("no cap")),
            "no Estonian" to release(entry("x", """"en":["wow"]""")),
            "empty list" to release(entry("x", """"et":["vau"],"en":[]""")),
            "blank meaning" to release(entry("x", """"et":[" "]""")),
            "trailing text" to release(entry("x")) + " {}",
        ).mapValues { (_, text) -> text.toByteArray().let { it to metadata(it) } } + mapOf(
            "invalid UTF-8" to release(entry("x")).toByteArray().also { it[it.size - 8] = 0xC3.toByte() }.let { it to metadata(it) },
        )
        for ((why, release) in rejected) {
            assertFalse(why, cache.install(release.second, release.first))
            assertNull(why, cache.entries())
        }

        assertTrue(cache.install(metadata(good), good))
        assertEquals(goodEntries, cache.entries())
        assertEquals(metadata(good).etag, cache.etag())
        // A release stored against another bundled dictionary is not this one's.
        assertNull(DictionaryReleaseCache(File(context.filesDir, "release"), "1".repeat(64)).entries())
    }

    @Test fun damagedStoredReleaseFallsBackToTheBundledDictionary() {
        val path = File(context.filesDir, "reviewed")
        val repository = AssetDictionaryRepository(context, path)
        val bundledEntries = repository.entries()
        assertEquals("cooked", bundledEntries.first().term)
        assertTrue(repository.releaseCache.install(metadata(good), good))
        assertEquals(goodEntries, AssetDictionaryRepository(context, path).entries())

        val stored = path.readBytes()
        path.writeBytes(stored + byteArrayOf(0))
        assertEquals("a byte after the body", bundledEntries, repository.entries())
        path.writeBytes(stored.copyOf().also { it[it.size - 3] = 'X'.code.toByte() })
        assertEquals("a changed body", bundledEntries, repository.entries())
    }

    /** The feed: one version reply and one body, recording what it was asked. */
    private class Feed(var reply: DictionaryVersionReply, var body: ByteArray?) : ReviewedDictionaryFeed {
        val asked = mutableListOf<String?>()
        var fetched = 0
        override fun version(ifNoneMatch: String?) = reply.also { asked += ifNoneMatch }
        override fun release(version: String) = body.also { fetched++ }
    }

    @Test fun refreshFetchesOnlyANewValidReleaseAtMostEveryFifteenMinutes() {
        val cache = DictionaryReleaseCache(File(context.filesDir, "refresh"), bundled)
        fun reply(m: DictionaryReleaseMetadata) = DictionaryVersionReply(m.version, m.sha256, m.bytes, m.etag)
        val feed = Feed(reply(metadata(good)), good)
        val queued = ArrayDeque<Runnable>()
        var now = 0L
        var source: () -> ReviewedDictionaryFeed? = { feed }
        val refresh = DictionaryRefresh(cache, Executor { queued += it }, { source() }, { now })
        var installed = 0
        var allowed = true
        fun chat(minutesLater: Long = 16) {
            now += minutesLater * 60_000L
            repeat(2) { refresh.onAuthorizedChat({ allowed }, { installed++ }) }
            assertTrue("one refresh at a time", queued.size <= 1)
            while (queued.isNotEmpty()) queued.removeFirst().run()
        }

        chat()
        assertEquals(listOf<String?>("\"$bundled\""), feed.asked)
        assertEquals(goodEntries, cache.entries())
        chat(14)
        assertEquals("too soon", 1, feed.asked.size)
        chat(1)
        assertEquals("asked with the stored etag", metadata(good).etag, feed.asked.last())
        assertEquals("same release: not fetched again", 1, feed.fetched)

        // A new release whose body does not match its hash is fetched but not installed.
        val next = release(entry("rizz")).toByteArray()
        feed.reply = reply(metadata(next))
        chat()
        assertEquals(2 to 1, feed.fetched to installed)
        assertEquals(goodEntries, cache.entries())
        // An etag not the release's own, chat not allowed, or the feed replaced meanwhile: no fetch.
        feed.body = next
        feed.reply = reply(metadata(next)).copy(etag = "\"other\"")
        chat()
        feed.reply = reply(metadata(next))
        allowed = false
        chat()
        allowed = true
        var calls = 0
        source = { if (calls++ == 0) feed else Feed(feed.reply, next) }
        chat()
        assertEquals(4 to 2, feed.asked.size to feed.fetched)
        source = { feed }
        chat()
        assertEquals(3 to 2, feed.fetched to installed)
        assertEquals(listOf(SlangEntry("rizz", listOf("vau"), listOf("wow"))), cache.entries())
    }
}
