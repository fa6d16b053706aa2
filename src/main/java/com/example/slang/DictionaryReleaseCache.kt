/*
 * Keeps one downloaded dictionary release on disk and returns its parsed entries only after every
 * check passes again on each read. install validates a body against its metadata, writes a header
 * and the body atomically, then reads the header back. stored reads and verifies the same layout,
 * and etag reports either the stored release or the bundled hash. All file access is serialized on
 * one lock shared by every instance.
 */
package com.example.slang

import android.util.AtomicFile
import android.util.JsonReader
import android.util.JsonToken
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.StringReader
import java.security.MessageDigest
import java.util.HashSet
import java.util.Locale
import org.json.JSONObject

class DictionaryReleaseCache(
    path: File,
    private val bundledSha256: String,
) {
    private val file = AtomicFile(path)

    fun entries(): List<SlangEntry>? = stored()?.second

    /**
     * With nothing valid stored, the etag is the bundled hash in quotes, the same quoted form that
     * DictionaryReleaseMetadata.etag uses.
     */
    fun etag(): String = stored()?.first?.etag ?: "\"$bundledSha256\""

    // Stored layout: bundled hash, version, sha256, byte count, then the release body.
    private fun stored(): Pair<DictionaryReleaseMetadata, List<SlangEntry>>? = synchronized(lock) {
        runCatching {
            DataInputStream(file.openRead()).use { input ->
                val previousSha256 = input.readUTF()
                // A file written against a different bundled hash is treated as absent.
                require(previousSha256 == bundledSha256)
                val metadata = DictionaryReleaseMetadata(
                    version = input.readUTF(),
                    sha256 = input.readUTF(),
                    bytes = input.readInt(),
                )
                require(metadata.valid)
                val body = ByteArray(metadata.bytes)
                input.readFully(body)
                // Any byte after the declared body length rejects the whole file.
                require(input.read() == -1)
                validatedEntries(metadata, body)?.let { metadata to it }
            }
        }.getOrNull()
    }

    fun install(metadata: DictionaryReleaseMetadata, body: ByteArray): Boolean {
        if (!metadata.valid || body.size != metadata.bytes) return false
        // Validation and writing both use this private copy, so later changes to the caller's
        // array cannot reach the file.
        val copy = body.copyOf()
        validatedEntries(metadata, copy) ?: return false
        return synchronized(lock) {
            val output = runCatching { file.startWrite() }.getOrNull()
                ?: return@synchronized false
            try {
                DataOutputStream(output).apply {
                    writeUTF(bundledSha256)
                    writeUTF(metadata.version)
                    writeUTF(metadata.sha256)
                    writeInt(metadata.bytes)
                    write(copy)
                    flush()
                }
                file.finishWrite(output)
            } catch (_: Exception) {
                file.failWrite(output)
                return@synchronized false
            }
            // Success means the header read back equals what was written; a failed read counts as
            // false.
            runCatching {
                DataInputStream(file.openRead()).use { input ->
                    input.readUTF() == bundledSha256 &&
                        input.readUTF() == metadata.version &&
                        input.readUTF() == metadata.sha256 &&
                        input.readInt() == metadata.bytes
                }
            }.getOrDefault(false)
        }
    }

    private fun validatedEntries(
        metadata: DictionaryReleaseMetadata,
        body: ByteArray,
    ): List<SlangEntry>? {
        if (!metadata.valid || body.size != metadata.bytes ||
            dictionarySha256(body) != metadata.sha256) return null

        return runCatching {
            val json = String(body, Charsets.UTF_8)
            // Round-tripping rejects bodies that are not valid UTF-8, because invalid bytes would
            // decode to replacement characters.
            require(json.toByteArray(Charsets.UTF_8).contentEquals(body))
            JsonReader(StringReader(json)).use { reader ->
                reader.isLenient = false
                require(reader.peek() == JsonToken.BEGIN_OBJECT)
                reader.skipValue()
                require(reader.peek() == JsonToken.END_DOCUMENT)
            }

            val root = JSONObject(json)
            require(root.opt("schemaVersion") == 1 &&
                root.opt("version") == metadata.version)
            val entries = root.getJSONArray("entries")
            require(entries.length() > 0)
            val terms = HashSet<String>()
            for (i in 0 until entries.length()) {
                val entry = entries.getJSONObject(i)
                val term = entry.get("term") as String
                // Terms are compared after removing U+FE0F, trimming, collapsing whitespace and
                // lowercasing, so " Cool  Cat " and "cool cat" clash as duplicates.
                val normalized = term
                    .replace("\uFE0F", "")
                    .trim()
                    .replace(whitespace, " ")
                    .lowercase(Locale.ROOT)
                require(normalized.isNotBlank() && terms.add(normalized))

                val translations = entry.getJSONObject("translations")
                // Every entry needs an "et" list, and every language list must be non-empty and
                // hold only non-blank strings.
                require(translations.has("et"))
                val languages = translations.keys()
                while (languages.hasNext()) {
                    val values = translations.getJSONArray(languages.next())
                    require(values.length() > 0)
                    for (index in 0 until values.length()) {
                        val translation = values.get(index)
                        require(translation is String && translation.isNotBlank())
                    }
                }
            }
            // Entries are decoded only after all checks pass; any exception above yields null.
            decodeDictionaryEntries(root)
        }.getOrNull()
    }

    private companion object {
        val lock = Any()
        val whitespace = Regex("\\s+")
    }
}

/**
 * Each byte becomes two lowercase hex digits, so -1 gives ff and 10 gives 0a, and the result is
 * the 64-character form that shaPattern accepts.
 */
fun dictionarySha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString(separator = "") { byte -> (byte.toInt() and 0xff).toString(16).padStart(2, '0') }
