/*
 * Rewrites common phrases into short chat slang by running every regex rule over the text in turn.
 */
package com.example.slang

/** Fixed phrase-to-slang rewrites, applied in order. */
object ReplyPhrases {
    /**
     * Longer phrases come before the shorter ones they contain. So "ma olen kohe tagasi" becomes
     * "brb" as a whole, and "tere, kas sul on aega rääkida" is matched before "tere" alone.
     */
    private val rules = listOf(
        "tere,? kas sul on aega rääkida" to "Yo, viitsid chättida",
        "hi,? do you have time to talk" to "Yo, wanna chat",
        "hallo,? hast du zeit zum reden" to "Yo, Bock zu chatten",
        "kas sul on aega rääkida" to "Viitsid chättida",
        "ma olen kohe tagasi" to "brb",
        "kohe tagasi" to "brb",
        "ma ei tea" to "idk",
        "minu arvates" to "imo",
        "ausalt öeldes" to "ngl",
        "muide" to "btw",
        "palju õnne sünnipäevaks" to "HBD",
        "suur aitäh" to "thx",
        "mis sa teed" to "Mis teoksil",
        "tere" to "Yo",
        "do you have time to talk" to "Wanna chat",
        "be right back" to "brb",
        "i don’t know" to "idk",
        "i don't know" to "idk",
        "by the way" to "btw",
        "in my opinion" to "imo",
        "thank you" to "thx",
        "hast du zeit zum reden" to "Bock zu chatten",
        "bin gleich zurück" to "brb",
        "ich weiß nicht" to "idk",
        "meiner meinung nach" to "imo",
        "übrigens" to "btw",
        "vielen dank" to "thx",
    ).map {
        // The lookarounds stop matches inside words, mentions or paths. A space in a phrase
        // accepts any run of spaces or tabs, so "BY  THE way" becomes "btw".
        Regex(
            "(?<![\\p{L}\\p{N}_@/])${it.first.replace(" ", "[ \\t]+")}(?![\\p{L}\\p{N}_@/])",
            RegexOption.IGNORE_CASE,
        ) to it.second
    }

    fun suggest(text: String): String? {
        var result = text
        rules.forEach { (pattern, replacement) -> result = pattern.replace(result, replacement) }
        // Null means no rule matched.
        return result.takeIf { it != text }
    }

    /** The settings screen's writing help: no suggestion at all while the user has it switched off. */
    fun suggest(text: String, enabled: Boolean): String? = if (enabled) suggest(text) else null
}

/** The writing help on the settings screen offers the same rewrites as the reply helper. */
typealias WritingSuggestions = ReplyPhrases
