/*
 * Finds slang in text with one case-insensitive alternation built from the usable entries, longest
 * terms first so a phrase wins over a shorter term at the same position, then maps each hit back
 * to its entry through a normalized key. Hits overlapping links, bare addresses, mentions, .gg or
 * the fixed tokens are dropped; find walks both hit sequences in step, since each comes out
 * ordered by position.
 */
package com.example.slang

import java.util.Locale

internal class SlangAnalyzer(private val entries: List<SlangEntry>) {
    /**
     * Entries with a blank term or no meanings are dropped; terms sharing a key keep the last
     * entry.
     */
    private val byTerm = entries.filter { it.term.isNotBlank() && it.meanings.isNotEmpty() }
        .associateBy { key(it.term) }
    private val pattern = this.byTerm.values.sortedByDescending { it.term.length }
        .joinToString("|") { entry ->
            val term = entry.term.replace("\uFE0F", "")
            // Inner whitespace matches any whitespace run, so "no cap" also hits "no   cap", which
            // key() collapses back for lookup.
            val body = term.split(Regex("\\s+")).joinToString("\\s+") { Regex.escape(it) }
            val startBoundary = if (term.first().isLetterOrDigit() || term.first() == '_')
                "(?<![\\p{L}\\p{N}_])" else ""
            val endBoundary = if (term.last().isLetterOrDigit() || term.last() == '_')
                "(?![\\p{L}\\p{N}_])" else "\\x{FE0F}?"
            // Word-like ends get explicit boundaries; symbol ends may carry a trailing FE0F.
            "$startBoundary(?:$body)$endBoundary"
        }.ifEmpty { null }?.let { Regex(it, RegexOption.IGNORE_CASE) }

    /** Lookup key: FE0F removed, trimmed, whitespace collapsed, lower-cased. */
    private fun key(term: String) = term.replace("\uFE0F", "").trim()
        .replace(Regex("\\s+"), " ").lowercase(Locale.ROOT)

    // Links, bare addresses, mentions, ".gg" and the fixed "yo slng"/"yo slg" tokens:
    // a slang match overlapping any of these is not reported.
    private val invalidTokens = Regex(
        "(?<![\\p{L}\\p{N}_-])(?:yo[ ·-]*slng(?![\\p{L}\\p{N}_-])|" +
            "yo[ ·-]*slg(?![\\p{L}\\p{N}_-])|" +
            "https?://[^\\s<>\"\u201C\u201D]+|" +
            "$BARE_ADDRESS|" +
            "$MENTION|" +
            "\\.gg(?![\\p{L}\\p{N}_-]))", RegexOption.IGNORE_CASE)

    fun find(text: String): List<SlangMatch> {
        val matcher = pattern ?: return emptyList()
        val tokens = invalidTokens.findAll(text).iterator()
        var token: MatchResult? = if (tokens.hasNext()) tokens.next() else null
        return matcher.findAll(text).mapNotNull { match ->
            while (token?.range?.let { it.last < match.range.first } == true) {
                token = if (tokens.hasNext()) tokens.next() else null
            }
            // The token now ends at or after the hit's start, so starting at or before its end
            // means overlap.
            if (token?.range?.let { it.first <= match.range.last } == true) return@mapNotNull null
            val entry = byTerm[key(match.value)] ?: return@mapNotNull null
            SlangMatch(entry.term, entry.meanings, match.range.first, match.range.last + 1, entry.english)
        }.toList()
    }

    private companion object {
        // Host labels and suffixes use character classes with bounded repeats to keep
        // backtracking cheap; boundaries are explicit letter/number/underscore/hyphen
        // classes instead of \b. Suffixes are punycode "xn--" labels or letter-only TLDs.
        private const val URL_TEXT = "[^\\s<>\"\u201C\u201D]"
        private const val HOST_BOUNDARY = "[\\p{L}\\p{N}_-]"

        /**
         * A label is 1 to 63 letters, digits or hyphens, never starting or ending with a hyphen.
         */
        private const val DOMAIN_LABEL = "[\\p{L}\\p{N}](?:[\\p{L}\\p{N}-]{0,61}[\\p{L}\\p{N}])?"
        private const val DOMAIN_SUFFIX = "(?:xn--[a-z0-9-]{2,59}|[\\p{L}]{2,63})"
        private const val BARE_ADDRESS = "(?:$DOMAIN_LABEL\\.)+$DOMAIN_SUFFIX(?!$HOST_BOUNDARY)" +
            "(?::[0-9]+)?(?:[/?#]$URL_TEXT*)?"
        private const val MENTION = "@[\\p{L}\\p{N}_][\\p{L}\\p{N}_.-]*"
    }
}
