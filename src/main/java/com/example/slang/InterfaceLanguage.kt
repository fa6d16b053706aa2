/*
 * Stores and applies the interface language: the chosen tag is kept in private shared preferences
 * and is read back only while it is a supported tag. The tag is then used to build a context whose
 * configuration carries that locale.
 */
package com.example.slang

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object InterfaceLanguage {
    private const val preferences = "interface_language"
    private const val preferenceKey = "language_tag"
    val firstLaunchTags = listOf("et", "en", "de")
    val tags = firstLaunchTags + listOf("fi", "ru", "lv")

    fun selected(context: Context): String? = context
        .getSharedPreferences(preferences, Context.MODE_PRIVATE)
        .getString(preferenceKey, null)
        ?.takeIf { it in tags }

    fun localized(context: Context): Context {
        // With no valid saved choice, the first tag, "et", is used.
        val locale = selected(context)?.let(Locale::forLanguageTag)
            ?: Locale.forLanguageTag(tags.first())
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    fun select(context: Context, tag: String) {
        // Unsupported tags throw IllegalArgumentException.
        require(tag in tags)
        context.getSharedPreferences(preferences, Context.MODE_PRIVATE)
            .edit()
            .putString(preferenceKey, tag)
            .apply()
    }
}
