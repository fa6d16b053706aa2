/*
 * A slang term with its meanings, by default also keyed as et and en.
 */
package com.example.slang

data class SlangEntry(
    val term: String,
    val meanings: List<String>,
    val english: List<String> = emptyList(),
    val translations: Map<String, List<String>> = mapOf("et" to meanings, "en" to english)
)
