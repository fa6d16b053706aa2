/*
 * Supplies dictionary entries from a cached release when one exists, and otherwise from the
 * bundled dictionary.json asset. The asset bytes are read eagerly, at construction.
 */
package com.example.slang

import android.content.Context
import org.json.JSONObject
import java.io.File

class AssetDictionaryRepository(
    context: Context,
    cachePath: File,
) : DictionaryRepository {
    private val bundled: ByteArray = context.assets.open("dictionary.json").use { it.readBytes() }

    /**
     * The cache receives its directory and dictionarySha256 of the bundled bytes.
     */
    internal val releaseCache = DictionaryReleaseCache(cachePath, dictionarySha256(bundled))

    constructor(context: Context) : this(context, File(context.filesDir, "reviewed-dictionary-v1"))

    // A cached release wins; otherwise the bundled asset is decoded.
    override fun entries(): List<SlangEntry> = releaseCache.entries()
        ?: decodeDictionaryEntries(JSONObject(String(bundled, Charsets.UTF_8)))
}
