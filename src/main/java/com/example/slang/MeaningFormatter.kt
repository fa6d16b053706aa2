/*
 * Turns slang matches into display text. visibleMatches drops duplicate matches, and lines picks
 * Estonian, English or paired lines for the language. summary builds popup text from those lines
 * plus the match's suggested index.
 */
package com.example.slang

/** Formats slang meanings for display. */
object MeaningFormatter {

    /**
     * Two matches count as duplicates only when term, suggested index, meanings and English all
     * match; the first one is kept.
     */
    fun visibleMatches(matches: List<SlangMatch>): List<SlangMatch> =
        matches.distinctBy { match ->
            listOf(match.term, match.suggestedIndex, match.meanings, match.english)
        }

    fun lines(match: SlangMatch, language: ExplanationLanguage): List<String> = when (language) {
        ExplanationLanguage.ET -> match.meanings
        ExplanationLanguage.EN ->
            match.english.ifEmpty { listOf("English explanation unavailable") }
        // Pairs lines by position: an Estonian meaning with no English at that index gets only its
        // ET line, and extra English entries are dropped.
        ExplanationLanguage.BOTH -> match.meanings.mapIndexed { index, estonian ->
            match.english.getOrNull(index)?.let { "EN: $it\nET: $estonian" } ?: "ET: $estonian"
        }
    }

    /**
     * Builds the body text for the explanation popup.
     *
     * @param match     a representative match (used for lines() and context resolution).
     * @param occurrences  other matches; those with the same term as [match] are used in
     *   GENERAL mode to decide whether to show the "multiple uses / unclear" hint.
     */
    fun summary(
        match: SlangMatch,
        language: ExplanationLanguage,
        mode: ExplanationMode,
        occurrences: List<SlangMatch> = emptyList(),
    ): String {
        val list = lines(match, language)
        // Null when there is no suggested index or it falls outside list, e.g. index 3 with two
        // lines.
        val estimated = match.suggestedIndex?.let(list::getOrNull)
        val et = language == ExplanationLanguage.ET
        val generalLabel = if (et) "Üldine: " else "General: "
        val contextLabel = if (et) "Kontekstivihje: " else "Context hint: "
        val unclearLabel = if (et) "ebakindel" else "unclear"
        return when (mode) {
            ExplanationMode.GENERAL -> {
                val general = list.first()
                // If occurrences of the same term resolved to different meaning indexes, this term
                // is used in multiple distinct senses — surface that as a hint.
                val indexes = occurrences.filter { it.term == match.term }.map { it.suggestedIndex }.toSet()
                // A null index counts as its own value, so suggestions null and 0 make two senses.
                val hasMultipleDistinctSenses = indexes.size > 1
                if (hasMultipleDistinctSenses)
                    "$general\n${if (et) "Kontekst: erinevad kasutused / ebakindel" else "Context: multiple uses / unclear"}"
                else
                    general
            }
            // With no estimate, the text reads unclear and the general line follows on a new line.
            ExplanationMode.CONTEXT -> "$contextLabel${estimated ?: "$unclearLabel\n$generalLabel${list.first()}"}"
            ExplanationMode.BOTH ->
                "$generalLabel${list.first()}\n$contextLabel${estimated ?: unclearLabel}"
        }
    }
}
