/*
 * Immutable value pairing a dictionary version with its SHA-256, size and ETag.
 */
package com.example.slang

data class DictionaryVersionReply(
    val version: String,
    val sha256: String,
    val bytes: Int,
    val etag: String
)
