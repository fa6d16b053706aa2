/*
 * Exposes the window id, package name and messages id of a readable chat.
 */
package com.example.slang

sealed interface ReadableChat {
    val windowId: Int
    val packageName: String
    val messagesId: String
}
