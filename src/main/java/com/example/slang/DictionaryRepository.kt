/*
 * Supplies a non-null list of slang entries.
 */
package com.example.slang

interface DictionaryRepository {
    fun entries(): List<SlangEntry>
}
