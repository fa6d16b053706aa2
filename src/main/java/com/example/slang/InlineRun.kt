/*
 * Holds a run's half-open character range and its on-screen box.
 */
package com.example.slang

data class InlineRun(val start: Int, val end: Int, val bounds: Box)
