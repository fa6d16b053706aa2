/*
 * Decides whether a slang-explanation bubble should appear for a chat by remembering the signature
 * of the last shown content and the last dismissed content. A signature combines the chat,
 * language, mode and per-match display values, so a change in any of them makes the bubble
 * eligible again. markShown clears any dismissal, dismiss records one and may remember the chosen
 * term, and reset forgets everything.
 */
package com.example.slang

internal class BubbleMemory {
    private var shown: Pair<String, List<Any?>>? = null
    private var dismissed: Pair<String, List<Any?>>? = null
    /**
     * Term picked at dismissal, paired with its chat; it survives invalidatePresentation and is
     * cleared only by reset or replaced by a later valid pick.
     */
    private var selection: Pair<String, String>? = null

    // Identifies what a bubble would display for this chat, language and mode.
    private fun signature(
        chat: String,
        matches: List<SlangMatch>,
        language: ExplanationLanguage,
        mode: ExplanationMode
    ) = Pair(
        chat,
        listOf(
            language,
            mode
        ) + MeaningFormatter.visibleMatches(matches).map { match ->
            listOf(
                match.term,
                match.suggestedIndex,
                MeaningFormatter.summary(match, language, mode, matches),
                MeaningFormatter.lines(match, language)
            )
        }
    )

    fun shouldShow(
        chat: String,
        matches: List<SlangMatch>,
        language: ExplanationLanguage = ExplanationLanguage.EN,
        mode: ExplanationMode = ExplanationMode.GENERAL
    ): Boolean {
        // An empty match list never shows a bubble, whatever is stored.
        if (matches.isEmpty()) return false
        val value = signature(chat, matches, language, mode)
        // After dismissing in one mode, the same matches in another mode still show, because their
        // signatures differ.
        return value != shown && value != dismissed
    }

    fun isDismissed(
        chat: String,
        matches: List<SlangMatch>,
        language: ExplanationLanguage,
        mode: ExplanationMode
    ): Boolean = signature(chat, matches, language, mode) == dismissed

    fun markShown(
        chat: String,
        matches: List<SlangMatch>,
        language: ExplanationLanguage = ExplanationLanguage.EN,
        mode: ExplanationMode = ExplanationMode.GENERAL
    ) {
        shown = signature(chat, matches, language, mode)
        // Showing new content overrides an earlier dismissal.
        dismissed = null
    }

    /**
     * The term is returned only for the same chat, and only while some current match still has it.
     */
    fun preferredTerm(chat: String, matches: List<SlangMatch>): String? =
        selection
            ?.takeIf { it.first == chat && matches.any { match -> match.term == it.second } }
            ?.second

    fun invalidatePresentation() {
        shown = null
        dismissed = null
    }

    fun dismiss(
        chat: String,
        matches: List<SlangMatch>,
        language: ExplanationLanguage,
        mode: ExplanationMode,
        selectedTerm: String? = null
    ) {
        dismissed = signature(chat, matches, language, mode)
        // A term not among the matches is ignored, so any earlier selection is kept.
        selectedTerm
            ?.takeIf { term -> matches.any { it.term == term } }
            ?.let { selection = chat to it }
    }

    fun reset() {
        invalidatePresentation()
        selection = null
    }
}
