/*
 * Describes an open chat window, taking its messages id from the chat profile.
 */
package com.example.slang

data class OpenChat(
    override val packageName: String,
    override val windowId: Int,
    val profile: OpenChatProfile,
    val generation: Long,
    val readingBottom: Int,
) : ReadableChat {
    override val messagesId: String get() = profile.messagesId
}
