/*
 * Decides whether a rule lets a chat be processed, and normalizes titles so they can be compared.
 */
package com.example.slang

import java.util.Locale

object ChatRules {
    /**
     * True only when enabled, the mode is not OFF, the package and profile equal the identity's,
     * all profile ids, the title and the stable key are non-blank, windowId is at least 0, and the
     * mode is ALL or the key is selected.
     */
    fun permits(enabled: Boolean, rule: AppRule?, identity: ChatIdentity?): Boolean =
        enabled && rule != null && identity != null && rule.mode != ChatMode.OFF &&
            rule.packageName == identity.packageName && rule.profile == identity.profile &&
            rule.profile?.run {
                listOf(titleId, composerId, contactKeyId, messagesId, adapterId).all { it.isNotBlank() }
            } == true && identity.title.isNotBlank() && identity.stableKey.isNotBlank() && identity.windowId >= 0 &&
            (rule.mode == ChatMode.ALL || identity.stableKey in rule.selectedContacts)

    /**
     * Example: "  Mari \t Kool " becomes "mari kool".
     */
    fun normalized(title: String) = title.trim().replace(Regex("\\s+"), " ").lowercase(Locale.ROOT)
}
