/*
 * Turns formatted explanation lines into labelled lines, rewrites a message with its slang
 * expanded, and selects message groups to list. languageLabels replaces a leading tag followed by
 * two spaces. messageMeaning walks hits in start order and splices meanings into the source text,
 * with fixed phrasing for a few terms. discordGroups filters and reorders groups.
 */
@file:JvmName("ExplanationPresentationKt")

package com.example.slang

import java.util.Locale

val languageFlags = mapOf(
    "et" to "🇪🇪",
    "en" to "🇬🇧",
    "de" to "🇩🇪",
    "fi" to "🇫🇮",
    "ru" to "🇷🇺",
    "lv" to "🇱🇻"
)

/**
 * With a locale, the tag becomes that locale's name for the language; without one, it becomes the
 * flag. For example, an ET line gets the Estonian name or flag followed by the rest of the line.
 */
fun String.languageLabels(locale: Locale? = null): String =
    lines().joinToString("\n") { line ->
        val code = line.take(2)
        val tag = code.lowercase(Locale.ROOT)
        val flag = languageFlags[tag] ?: return@joinToString line
        // The uppercase tag followed by two spaces is required, so lines such as "et  x" or "EN x"
        // stay unchanged.
        if (!line.startsWith(code.uppercase(Locale.ROOT) + "  ")) return@joinToString line
        val label = locale?.let { Locale.forLanguageTag(tag).getDisplayLanguage(it) } ?: flag
        label + line.drop(2)
    }

fun messageMeaning(source: String, hits: List<SlangMatch>, language: ExplanationLanguage): String {
    val ordered = hits.sortedBy { it.start }
    fun expand(english: Boolean): String {
        val result = StringBuilder()
        var cursor = 0
        for (hit in ordered) {
            // A hit starting before the cursor overlaps an earlier hit. Empty or out-of-range
            // spans are skipped as well, so the substring calls stay in bounds.
            if (hit.start < cursor || hit.start >= hit.end || hit.end > source.length) continue
            val meanings = if (english) hit.english else hit.meanings
            // A missing suggestion means meaning 0. A hit with no meanings is skipped without
            // moving the cursor, so its original text is copied later.
            val meaning = meanings.getOrNull(hit.suggestedIndex ?: 0) ?: meanings.firstOrNull() ?: continue
            val gapSource = source.substring(cursor, hit.start)
            val lowercaseTerm = hit.term.lowercase(Locale.ROOT)
            val expandedMeaning = when (lowercaseTerm) {
                "rn" -> if (english) "right now" else "praegu"
                "ngl" -> if (english) "honestly" else "ausalt öeldes"
                "wyd" -> if (english) "what are you doing" else "mida sa teed"
                else -> meaning
            }
            // For example, "mida sa teed" followed by a spaced "rn" becomes "mida sa praegu teed".
            if (!english && lowercaseTerm == "rn" && gapSource.isBlank() && result.endsWith(" teed")) {
                // Estonian word order: "praegu" goes before the verb
                result.insert(result.length - 5, " praegu")
            } else {
                // A comma is added after "honestly" or "ausalt öeldes" when only whitespace
                // separates it from the next hit.
                if (gapSource.isNotEmpty() && gapSource.isBlank() && (result.endsWith("ausalt öeldes", true) || result.endsWith("honestly", true))) result.append(",")
                result.append(gapSource)
                result.append(
                    if (hit.start == 0 && hit.term.lowercase(Locale.ROOT) in setOf("ngl", "wyd") && expandedMeaning.isNotEmpty()) {
                        expandedMeaning.first().uppercase(Locale.ROOT) + expandedMeaning.substring(1)
                    } else expandedMeaning
                )
            }
            cursor = hit.end
        }
        result.append(source.substring(cursor))
        // Any "wyd" hit adds a question mark, but only if the result ends with a letter.
        if (ordered.any { it.term.equals("wyd", true) } && result.lastOrNull()?.isLetter() == true) result.append("?")
        return result.toString()
    }
    return when (language) {
        ExplanationLanguage.EN -> "EN  ${expand(true)}"
        ExplanationLanguage.ET -> "ET  ${expand(false)}"
        ExplanationLanguage.BOTH -> "EN  ${expand(true)}\nET  ${expand(false)}"
    }
}

/**
 * Removes groups without terms and groups with repeated bodies; distinctBy keeps the newest copy.
 * The result is then reversed to run oldest first.
 */
fun discordGroups(newestFirst: List<MessageGroup>): List<MessageGroup> = newestFirst
    .filter { it.terms.isNotEmpty() }
    .distinctBy { it.body }
    .asReversed()
