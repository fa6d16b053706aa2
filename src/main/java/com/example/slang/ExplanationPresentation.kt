/*
 * Builds the explanation shown for a selected slang term. It narrows the matches to that term and
 * reads the meaning indices suggested by sentence context. From these it assembles a definition,
 * an optional context note and the full list of meanings as alternatives. The private definition
 * helper formats one meaning index in English, Estonian or both, and falls back to the first
 * meaning when the index is out of range.
 */
package com.example.slang

object ExplanationPresentation {
    fun build(matches: List<SlangMatch>, selectedTerm: String, language: ExplanationLanguage, mode: ExplanationMode): ExplanationText? {
        // If no visible match has the selected term, the first raw match is used instead, so a
        // non-empty match list always gives a result.
        val visible = MeaningFormatter.visibleMatches(matches.filter { it.term == selectedTerm })
            .ifEmpty { matches.firstOrNull()?.let(::listOf).orEmpty() }
        val first = visible.firstOrNull() ?: return null
        val indices = visible.map { it.suggestedIndex }.distinct()
        // Worked example with three meanings: indices [1, null, 5] give known [1], and unknown is
        // true because of the null and the out-of-range 5.
        val known = indices.filterNotNull().filter { it in first.meanings.indices }
        val unknown = indices.any { it == null || it !in first.meanings.indices }
        val differing = known.size > 1
        val def: (Int) -> String = { index -> definition(first, language, index) }
        val isEstonian = language == ExplanationLanguage.ET
        // Only CONTEXT mode with at least one known index lists the suggested meanings; every
        // other case shows meaning 0.
        val baseDefinition = if (mode == ExplanationMode.CONTEXT && known.isNotEmpty()) known.joinToString("\n\n", transform = def) else def(0)
        val notice = if (isEstonian) "Mõne kasutuse kontekst pole üheselt selge." else "Some uses have unclear context."
        // Branch order matters. For example, BOTH mode with known [0] and unknown false matches
        // nothing specific and falls through to the final branch.
        val contextText = when {
            mode == ExplanationMode.GENERAL && differing -> if (isEstonian) "Erinevad kasutuskontekstid · vaata teisi vasteid." else "Different sentence contexts · see other meanings."
            mode == ExplanationMode.GENERAL -> null
            mode == ExplanationMode.BOTH && differing -> {
                val header = if (isEstonian) "Erinevate lausete kontekstivihjed:\n" else "Context hints from different sentences:\n"
                header + known.joinToString("\n\n", transform = def) + if (unknown) "\n\n" + notice else ""
            }
            // The first non-zero suggestion is shown because in BOTH mode meaning 0 is already the
            // base definition.
            mode == ExplanationMode.BOTH && known.any { it != 0 } -> (if (isEstonian) "Lause kontekstis:\n" else "In this sentence:\n") + def(known.first { it != 0 }) + if (unknown) "\n\n" + notice else ""
            unknown -> notice
            differing -> if (isEstonian) "Erinevate lausete kontekstivihjed." else "Context hints from different sentences."
            mode == ExplanationMode.CONTEXT -> if (isEstonian) "Vihje selle näidislause põhjal." else "A hint from this sentence."
            else -> if (isEstonian) "Lause vihje toetab põhitähendust." else "The sentence supports the general meaning."
        }?.let { text ->
            when (language) {
                // A null context from the plain GENERAL branch skips this prefix and stays null.
                ExplanationLanguage.ET -> "Kontekstihinnang · $text"
                ExplanationLanguage.EN -> "Context estimate · $text"
                ExplanationLanguage.BOTH -> "Kontekstihinnang / Context estimate · $text"
            }
        }
        // The alternatives list every meaning of the first match, not only the suggested ones.
        return ExplanationText(
            term = first.term,
            definition = baseDefinition,
            context = contextText,
            alternatives = first.meanings.indices.map(def)
        )
    }

    /**
     * The two-space gap after the tag is what languageLabels matches when it swaps the tag for a
     * flag or a language name.
     */
    private fun definition(first: SlangMatch, language: ExplanationLanguage, index: Int): String {
        val estonian = first.meanings.getOrNull(index) ?: first.meanings.firstOrNull().orEmpty()
        val english = first.english.getOrNull(index) ?: first.english.firstOrNull() ?: "English explanation unavailable"
        return when (language) {
            ExplanationLanguage.EN -> "EN  $english"
            ExplanationLanguage.ET -> "ET  $estonian"
            ExplanationLanguage.BOTH -> "EN  $english\nET  $estonian"
        }
    }
}
