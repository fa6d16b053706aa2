package com.example.slang

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The rules that turn a chat line into cards: the analyzer's matches and exclusions, the context
 * vote that picks a meaning, and the texts built from it. Plain JVM: none of these touch Android.
 */
class SlangRulesTest {
    private val analyzer = SlangAnalyzer(listOf(
        SlangEntry("cap", listOf("vale")), SlangEntry("no cap", listOf("päriselt"), listOf("for real")),
        SlangEntry("fr", listOf("tõsiselt")), SlangEntry("gg", listOf("hea mäng")), SlangEntry("yo", listOf("tere")),
        SlangEntry("bro", listOf("sõber")), SlangEntry("fire", listOf("äge")), SlangEntry("❤️", listOf("armastus")),
        SlangEntry("😭", listOf("tunded", "kurb", "naer")), SlangEntry(" ", listOf("tühi")), SlangEntry("ghost", emptyList())
    ))

    /** Each hit as "text in the line=entry term". */
    private fun found(text: String) = analyzer.find(text).map { "${text.substring(it.start, it.end)}=${it.term}" }

    @Test fun analyzerMatchesTermsAndEmojiLongestFirst() {
        assertEquals(listOf(SlangMatch("no cap", listOf("päriselt"), 0, 6, listOf("for real"))), analyzer.find("no cap"))
        // Case and whitespace runs fold; the phrase wins over "cap"; emoji side by side are two hits.
        assertEquals(listOf("NO   CAP=no cap", "Bro=bro", "fr=fr", "😭=😭", "😭=😭"), found("NO   CAP, Bro fr😭😭"))
        // The heart with or without its variation selector is the same entry.
        assertEquals(listOf("❤=❤️", "❤️=❤️"), found("❤ and ❤️"))
        // Inside a longer word, after an underscore, or an entry without meanings: nothing.
        assertEquals(emptyList<String>(), found("firefighter capped bro_fr ghost"))
    }

    @Test fun analyzerDropsHitsInLinksMentionsAddressesAndFixedTokens() {
        assertEquals(listOf("cap=cap"), found("https://fr.example/gg?x=bro cap"))
        assertEquals(listOf("bro=bro"), found("fr.example.com:8080/no-cap bro"))
        assertEquals(listOf("fr=fr"), found("@bro_fr fr"))
        // A bare ".gg" and an invite host, then a real "gg".
        assertEquals(listOf("gg=gg"), found("discord.gg/bro or .gg gg"))
        // The app's own name is not the greeting "yo", whatever joins its parts.
        assertEquals(listOf("yo=yo"), found("yo slg · Yo-SLNG yoslg yo"))
    }

    private fun vote(text: String, term: String, meanings: Int = 3, message: Boolean = false): Int? {
        val start = text.indexOf(term)
        val match = SlangMatch(term, List(meanings) { "m$it" }, start, start + term.length)
        return (if (message) ContextInterpreter.annotateMessage(text, listOf(match))
        else ContextInterpreter.annotate(text, listOf(match))).single().suggestedIndex
    }

    @Test fun contextVotesPickOneMeaningOrNone() {
        assertEquals(1, vote("The chicken is cooked.", "cooked"))
        assertEquals(0, vote("Bro is cooked fr", "cooked"))
        assertEquals(0, vote("Ma olen cooked", "cooked"))
        assertNull("two votes", vote("We cooked rice", "cooked"))
        assertNull("vote outside the meanings", vote("The chicken is cooked.", "cooked", meanings = 1))
        assertEquals(2, vote("LMAO that was so funny 😭", "😭"))
        assertEquals(1, vote("I miss you 😭", "😭"))
        assertNull(vote("ok 😭", "😭"))
        // The sentence alone gives no vote; a single message looks at its whole ±90 window.
        assertNull(vote("Dinner was great. It is cooked", "cooked"))
        assertEquals(1, vote("Dinner was great. It is cooked", "cooked", message = true))
        assertNull(vote("dinner " + "x".repeat(100) + " cooked", "cooked", message = true))
    }

    private fun cooked(index: Int?, start: Int = 0) =
        SlangMatch("cooked", listOf("hukas", "küpsetatud"), start, start + 6, listOf("doomed", "ready to eat"), index)

    @Test fun cardTextsFollowTheVote() {
        val en = ExplanationLanguage.EN
        assertEquals("Context hint: ready to eat", MeaningFormatter.summary(cooked(1), en, ExplanationMode.CONTEXT))
        assertEquals("Kontekstivihje: ebakindel\nÜldine: hukas",
            MeaningFormatter.summary(cooked(null), ExplanationLanguage.ET, ExplanationMode.CONTEXT))
        assertEquals("doomed\nContext: multiple uses / unclear",
            MeaningFormatter.summary(cooked(0), en, ExplanationMode.GENERAL, listOf(cooked(0), cooked(1, 9))))

        fun card(index: Int?, mode: ExplanationMode) = ExplanationPresentation.build(listOf(cooked(index)), "cooked", en, mode)!!
        assertEquals(ExplanationText("cooked", "EN  ready to eat", "Context estimate · A hint from this sentence.",
            listOf("EN  doomed", "EN  ready to eat")), card(1, ExplanationMode.CONTEXT))
        assertEquals("EN  doomed" to "Context estimate · Some uses have unclear context.",
            card(null, ExplanationMode.CONTEXT).let { it.definition to it.context })
        assertEquals("Context estimate · In this sentence:\nEN  ready to eat", card(1, ExplanationMode.BOTH).context)
        assertNull(card(1, ExplanationMode.GENERAL).context)

        // The message line: meanings spliced in, Estonian word order for "rn", a comma after "ngl".
        fun hit(term: String, text: String, et: String, en: String) =
            text.indexOf(term).let { SlangMatch(term, listOf(et), it, it + term.length, listOf(en)) }
        val wyd = "wyd rn"
        assertEquals("EN  What are you doing right now?\nET  Mida sa praegu teed?",
            messageMeaning(wyd, listOf(hit("rn", wyd, "praegu", "right now"), hit("wyd", wyd, "mida teed", "wyd")), ExplanationLanguage.BOTH))
        val ngl = "ngl bro is cooked"
        assertEquals("EN  Honestly, buddy is ready to eat", messageMeaning(ngl,
            listOf(hit("ngl", ngl, "ausalt", "ngl"), hit("bro", ngl, "sõber", "buddy"), cooked(1, ngl.indexOf("cooked"))), en))
    }

    @Test fun replyPhrasesRewriteWholePhrasesOnly() {
        assertEquals("Yo, viitsid chättida?", ReplyPhrases.suggest("Tere, kas sul on aega rääkida?"))
        assertEquals("btw thx, idk", ReplyPhrases.suggest("BY  THE way thank you, I don’t know"))
        assertNull("inside words, mentions and paths", ReplyPhrases.suggest("tereke @tere /muide"))
        assertNull(ReplyPhrases.suggest("muide", enabled = false))
    }
}
