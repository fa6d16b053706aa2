package com.example.slang

/** A detection anchored to the message containing it. */
data class DemoOccurrence(val messageIndex: Int, val match: SlangMatch)
