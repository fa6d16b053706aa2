/*
 * Bundles a slang match with its on-screen box and source text.
 */
package com.example.slang

data class InlineFrame(
    val match: SlangMatch,
    val bounds: Box,
    val sourceText: String,
)
