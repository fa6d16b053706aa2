/*
 * Holds one app's chat settings, defaulting to OFF mode with no profile, titles or contacts.
 */
package com.example.slang

data class AppRule(
    val packageName: String,
    val mode: ChatMode = ChatMode.OFF,
    val profile: ChatProfile? = null,
    val selectedTitles: Set<String> = emptySet(),
    val selectedContacts: Map<String, String> = emptyMap()
)
