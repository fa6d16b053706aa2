/*
 * Groups the view ids that locate a chat's title, composer, contact key, messages and adapter.
 */
package com.example.slang

data class ChatProfile(
    val titleId: String,
    val composerId: String,
    val contactKeyId: String = "",
    val messagesId: String = "",
    val adapterId: String = ""
)
