/*
 * Lists the chat apps whose view ids were checked by hand. An adapter pairs the ChatProfile that
 * rules are saved with and the view ids of single message texts. The only such app is the
 * project's own fixture chat, offered on debuggable builds only; every other package gets null, so
 * it can be neither bound nor read as a structured chat.
 */
package com.example.slang

class TrustedChatAdapters(private val debuggable: Boolean) {
    data class Adapter(val profile: ChatProfile, val messageIds: Set<String>)

    fun forPackage(packageName: String): Adapter? = fixture.takeIf { debuggable && packageName == FIXTURE_PACKAGE }

    private companion object {
        const val FIXTURE_PACKAGE = "com.example.slang.fixture"

        /**
         * The fixture chat screen: the title in the header, a view whose text is the contact's
         * stable key, the message list with one text view per message, and the composer below it.
         * A new adapterId makes rules saved with an older profile stop matching.
         */
        val fixture = Adapter(
            ChatProfile(
                titleId = "$FIXTURE_PACKAGE:id/chat_title",
                composerId = "$FIXTURE_PACKAGE:id/composer",
                contactKeyId = "$FIXTURE_PACKAGE:id/contact_key",
                messagesId = "$FIXTURE_PACKAGE:id/message_list",
                adapterId = "fixture-chat-1"
            ),
            setOf("$FIXTURE_PACKAGE:id/message_text")
        )
    }
}
