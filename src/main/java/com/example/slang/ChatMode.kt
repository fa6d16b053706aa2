/*
 * Sets how many chats a rule covers: none, selected contacts, or all.
 */
package com.example.slang

enum class ChatMode { OFF, SELECTED, ALL }
