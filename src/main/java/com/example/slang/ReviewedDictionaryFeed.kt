/*
 * Contract for a conditional version check and for fetching release bytes, possibly null.
 */
package com.example.slang

interface ReviewedDictionaryFeed {
    fun version(ifNoneMatch: String?): DictionaryVersionReply
    fun release(version: String): ByteArray?
}
