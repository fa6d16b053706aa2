/*
 * Works out a tapped emoji's preview: formatted meanings when previews are on, plus a context
 * meaning when warnings are on.
 */
package com.example.slang

object EmojiPreview {
    data class Result(val meanings: List<String>, val contextMeaning: String?)

    fun evaluate(entry: SlangEntry, before: String, after: String, language: ExplanationLanguage, preview: Boolean, warnings: Boolean): Result {
        val nearbyBefore = before.takeLast(90)
        val nearbyAfter = after.take(90)
        /**
         * The term sits right after the trimmed text before it, so with 12 characters before, the
         * match spans 12 to 12 plus the term length.
         */
        val match = SlangMatch(entry.term, entry.meanings, nearbyBefore.length, nearbyBefore.length + entry.term.length, entry.english)
        val translations = MeaningFormatter.lines(match, language)
        val suggested = if (!warnings) null else {
            ContextInterpreter.annotate("$nearbyBefore${entry.term}$nearbyAfter", listOf(match)).single().suggestedIndex
        }
        /**
         * A null or 0 index gives no context meaning. An index of 2 returns translations[2], and
         * an index past the list end gives null.
         */
        return Result(if (preview) translations else emptyList(), suggested?.takeIf { it > 0 }?.let { translations.getOrNull(it) })
    }
}
