/*
 * Holds the state of an interactive slang-explanation demo: the contact and sample conversation
 * shown, whether explanations are permitted, and which detected term is selected. messages()
 * builds the conversation, and occurrences() runs SlangAnalyzer and ContextInterpreter over every
 * message not marked own. selectedOccurrence() then narrows those occurrences to one, using the
 * remembered message index, span and preferred term. Switching contact or sample, or submitting a
 * custom example, clears that selection through resetHint. Nothing is cached, so every visibility
 * query recomputes from the current fields.
 */
package com.example.slang

import java.text.Normalizer

internal class DemoSession(entries: List<SlangEntry>) {
    private val analyzer = SlangAnalyzer(entries)
    var contact = DemoContact.MARI_SCHOOL
        private set
    var sample = DemoSample.EXAM
        private set
    var language = ExplanationLanguage.EN
    var mode = ExplanationMode.BOTH
    var enabled = true
    var automatic = true
        private set
    var allContacts = false
    /**
     * Only MARI_SCHOOL starts out allowed, so other contacts show nothing until they are added or
     * allContacts is set.
     */
    private val selectedContacts = mutableSetOf(DemoContact.MARI_SCHOOL)
    var hintOpen = true
        private set
    var expanded = false
        private set
    private var preferredTerm = "cooked"
    /**
     * All three selection fields are null after resetHint. A null message index lets any message
     * supply the selection, and a null span matches no occurrence by position, so selection then
     * falls back to the term.
     */
    private var selectedMessage: Int? = null
    private var selectedStart: Int? = null
    private var selectedEnd: Int? = null
    private var custom: DemoMessage? = null
    var draft = ""

    val allowedContacts: Set<DemoContact>
        get() = selectedContacts.toSet()
    /**
     * When this is false, occurrences() is empty, so neither the explanation nor the badge can
     * show.
     */
    fun permitted() = enabled && (allContacts || contact in selectedContacts)
    /**
     * The explanation and the badge exclude each other through hintOpen: closing the hint turns an
     * explanation into a badge.
     */
    fun explanationVisible() = permitted() && hintOpen && matches().isNotEmpty()
    /**
     * With no current match this still reports preferredTerm, for example "cooked".
     */
    val selectedTerm: String get() = selectedOccurrence()?.match?.term ?: preferredTerm
    fun badgeVisible() = permitted() && !hintOpen && matches().isNotEmpty()

    fun switchContact(value: DemoContact) {
        contact = value
        custom = null
        resetHint()
    }

    fun switchSample(value: DemoSample) {
        sample = value
        custom = null
        resetHint()
    }

    fun setContactAllowed(value: DemoContact, allowed: Boolean) {
        if (allowed) selectedContacts.add(value)
        else selectedContacts.remove(value)
    }

    fun useAutomatic(value: Boolean) {
        automatic = value
        // Turning automatic mode on also opens the hint, and turning it off closes it;
        // alternatives collapse either way.
        hintOpen = value
        expanded = false
    }

    fun closeHint() {
        hintOpen = false
        expanded = false
    }

    fun openHint() {
        if (permitted()) hintOpen = true
    }

    fun toggleAlternatives() {
        if (explanationVisible()) expanded = !expanded
    }

    fun chooseTerm(term: String) {
        // Picks the first occurrence of the term in message order, so the message index and span
        // are stored as well.
        val occurrence = occurrences().firstOrNull { it.match.term == term } ?: return
        chooseOccurrence(occurrence.messageIndex, occurrence.match.start, occurrence.match.end)
    }

    fun chooseOccurrence(messageIndex: Int, start: Int, end: Int) {
        // A span that is not among the current occurrences leaves the selection as it was. A valid
        // choice always reopens the hint.
        val occurrence = occurrences().firstOrNull {
            it.messageIndex == messageIndex && it.match.start == start && it.match.end == end
        } ?: return
        selectedMessage = messageIndex
        selectedStart = start
        selectedEnd = end
        preferredTerm = occurrence.match.term
        hintOpen = true
        expanded = false
    }

    fun submitExample(value: String) {
        val nfcText = Normalizer.normalize(value.trim(), Normalizer.Form.NFC)
        val text = nfcText.take(300)
        // Input that is blank after trimming returns early, leaving draft and any earlier custom
        // message in place.
        if (text.isBlank()) return
        custom = DemoMessage(text, own = false)
        // resetHint must run first because it clears the selection. The custom message is appended
        // last, so lastIndex is its index.
        resetHint()
        selectedMessage = messages().lastIndex
        val matches = analyzer.find(text)
        // "cooked" is preferred when present, otherwise the first match. With no match the term
        // becomes empty and the span null, so selectedOccurrence uses that message's first
        // occurrence, if any.
        val preferred = matches.firstOrNull { it.term == "cooked" } ?: matches.firstOrNull()
        preferredTerm = preferred?.term.orEmpty()
        selectedStart = preferred?.start
        selectedEnd = preferred?.end
        draft = ""
    }

    /**
     * Messages marked own are the user's replies and are never analysed. A custom example, if
     * present, is appended after the sample's three.
     */
    fun messages(): List<DemoMessage> = when (sample) {
        DemoSample.EXAM -> listOf(
            DemoMessage("Bro is cooked fr 💀", false),
            DemoMessage("Mis juhtus?", true),
            DemoMessage("That exam was brutal, ngl 😭", false)
        )
        DemoSample.DINNER -> listOf(
            DemoMessage("The chicken is cooked.", false),
            DemoMessage("Nii et toit on valmis?", true),
            DemoMessage("Yes! This dinner is fire, no cap 🔥", false)
        )
        DemoSample.LAUGH -> listOf(
            DemoMessage("LMAO that was so funny 😭💀", false),
            DemoMessage("Ma ei saa neist emojidest aru 😅", true),
            DemoMessage("Ngl, I am crying with laughter 😂", false)
        )
    } + listOfNotNull(custom)

    fun occurrences(): List<DemoOccurrence> {
        if (!permitted()) return emptyList()
        // Indices come from the full messages() list, own messages included, so they line up with
        // selectedMessage.
        return messages().flatMapIndexed { index, message ->
            if (message.own) emptyList()
            else ContextInterpreter.annotateMessage(message.text, analyzer.find(message.text))
                .map { DemoOccurrence(index, it) }
        }
    }

    fun matches(): List<SlangMatch> = listOfNotNull(selectedOccurrence()?.match)

    private fun selectedOccurrence(): DemoOccurrence? {
        val candidates = occurrences().filter { selectedMessage == null || it.messageIndex == selectedMessage }
        // Three fallbacks, in order: exact span and term, then the term anywhere among the
        // candidates, then the first candidate. For example, after switching to DINNER the first
        // "cooked" occurrence is chosen.
        return candidates.firstOrNull {
            it.match.start == selectedStart && it.match.end == selectedEnd && it.match.term == preferredTerm
        }
            ?: candidates.firstOrNull { it.match.term == preferredTerm }
            ?: candidates.firstOrNull()
    }

    private fun resetHint() {
        hintOpen = automatic
        expanded = false
        // The LAUGH sample defaults to the emoji term, and the others default to "cooked".
        preferredTerm = if (sample == DemoSample.LAUGH) "😭" else "cooked"
        selectedMessage = null
        selectedStart = null
        selectedEnd = null
    }
}
