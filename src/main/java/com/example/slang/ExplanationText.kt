/*
 * Holds one term's definition, optional context note and all meanings.
 */
package com.example.slang

data class ExplanationText(
    val term: String,
    val definition: String,
    val context: String?,
    val alternatives: List<String>
)
