/*
 * Describes one chat by its package, title, view-id profile, stable key and window, and takes
 * messagesId from the profile.
 */
package com.example.slang

data class ChatIdentity(
    override val packageName: String,
    val title: String,
    val profile: ChatProfile,
    val stableKey: String = "",
    override val windowId: Int = -1
) : ReadableChat {
    override val messagesId: String
        get() = profile.messagesId
}
