package com.example.slang

/**
 * Pairs a message body with a list of slang matches.
 */
data class MessageGroup(val body: String, val terms: List<SlangMatch>)
