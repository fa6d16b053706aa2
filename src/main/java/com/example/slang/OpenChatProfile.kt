/*
 * Groups the composer, messages, composer anchor and adapter id strings.
 */
package com.example.slang

data class OpenChatProfile(
    val composerId: String,
    val messagesId: String,
    val composerAnchorId: String,
    val adapterId: String,
)
