/*
 * A term found in text, with its meanings and start and end positions.
 */
package com.example.slang

data class SlangMatch(val term: String, val meanings: List<String>, val start: Int, val end: Int, val english: List<String> = emptyList(), val suggestedIndex: Int? = null)
