package com.example.slang

/** A message in the demo conversation. `own` = sent by the user. */
data class DemoMessage(val text: String, val own: Boolean)
