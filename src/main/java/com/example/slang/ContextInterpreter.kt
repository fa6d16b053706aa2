/*
 * Picks one meaning for each detected term from nearby words. The text around a match is its
 * sentence, cut to 90 characters on either side. Term-specific keyword lists then vote for meaning
 * indices, and only a single vote is kept. Single-message mode retries on the raw window when the
 * sentence gives no vote.
 */
package com.example.slang

import kotlin.math.max
import kotlin.math.min

object ContextInterpreter {
    fun annotate(text: String, matches: List<SlangMatch>): List<SlangMatch> =
        annotateContext(text, matches, singleMessage = false)

    /**
     * Unlike annotate, this falls back to the plain ±90 window when the sentence alone yields no
     * candidate.
     */
    fun annotateMessage(message: String, matches: List<SlangMatch>): List<SlangMatch> =
        annotateContext(message, matches, singleMessage = true)

    private fun annotateContext(
        text: String,
        matches: List<SlangMatch>,
        singleMessage: Boolean
    ): List<SlangMatch> = matches.map { match ->
        val sentenceStart = if (match.start == 0) 0 else {
            // Searches backward from just before the term. The +1 skips the delimiter, and when no
            // delimiter is found it turns -1 into 0. The start == 0 guard avoids a search index of
            // -1.
            text.lastIndexOfAny(charArrayOf('.', '!', '?', '\n'), match.start - 1) + 1
        }
        // The end is exclusive at the first delimiter at or after the term's end, or at the text
        // end when there is none.
        val sentenceEnd = text.indexOfAny(charArrayOf('.', '!', '?', '\n'), match.end).let {
            if (it < 0) text.length else it
        }
        // The sentence is clipped to at most 90 characters around the term.
        val windowStart = max(0, match.start - 90)
        val windowEnd = min(text.length, match.end + 90)
        val sentence = text.substring(max(sentenceStart, windowStart), min(sentenceEnd, windowEnd))
        // Runs from the clipped sentence start up to the term, for prefix checks such as olen.
        val beforeWord = text.substring(max(sentenceStart, windowStart), match.start)
        val immediate = candidates(sentence, beforeWord, match.term)
        val candidates = if (singleMessage && immediate.isEmpty()) {
            val fallbackStart = max(0, match.start - 90)
            candidates(
                sentence = text.substring(fallbackStart, min(text.length, match.end + 90)),
                beforeWord = text.substring(fallbackStart, match.start),
                term = match.term
            )
        } else immediate
        // Example: "We cooked rice" votes 0 for we and 1 for rice, so there is no single candidate
        // and the result is null. An index outside meanings also gives null.
        match.copy(suggestedIndex = candidates.singleOrNull()?.takeIf { it in match.meanings.indices })
    }

    /**
     * Matches any alternative as a whole word, ignoring case. A letter, digit or underscore on
     * either side blocks the match.
     */
    private fun hasWord(sentence: String, words: String): Boolean = sentence.contains(
        Regex("(?<![\\p{L}\\p{N}_])(?:$words)(?![\\p{L}\\p{N}_])", RegexOption.IGNORE_CASE)
    )

    private fun candidates(
        sentence: String,
        beforeWord: String,
        term: String
    ): Set<Int> = buildSet {
        // Terms not listed get an empty set, so their suggestedIndex becomes null.
        when (term) {
            "cooked" -> {
                if (hasWord(sentence, "chicken|rice|potatoes|turkey|steak|food|meal|dinner|eggs|kitchen|kana|riis|kartulid|praad")) add(1)
                // Votes 0 only when olen or oleme, followed by whitespace, directly precedes the
                // term.
                if (beforeWord.contains(Regex("\\b(?:olen|oleme)\\s+$", RegexOption.IGNORE_CASE))) add(0)
                if (hasWord(sentence, "bro|i'm|im|he|she|we|exam|exhausted|doomed")) add(0)
            }
            "ate" -> {
                if (hasWord(sentence, "pizza|lunch|food|dinner|breakfast|chicken|sandwich")) add(1)
                if (hasWord(sentence, "performance|outfit|concert|singing")) add(0)
            }
            "☠️", "💀" -> {
                if (hasWord(sentence, "lol|lmao|funny|hilarious|haha|naljakas|naeran|naerust")) add(0)
                if (hasWord(sentence, "poison|funeral|death|toxic|matus|matused|matustel|surm|mürgine")) add(1)
            }
            "😭" -> {
                if (hasWord(sentence, "lol|lmao|funny|hilarious|haha|naljakas|naeran|naerust")) add(2)
                if (hasWord(sentence, "sad|miss|crying|heartbroken|kurb|igatsen|nutan")) add(1)
            }
            "fire" -> {
                if (hasWord(sentence, "smoke|burning|flames|firefighter|alarm")) add(1)
                if (hasWord(sentence, "song|music|outfit|track|game|fit")) add(0)
            }
        }
    }
}
