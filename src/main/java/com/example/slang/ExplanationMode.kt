/*
 * Three explanation modes: general, context-based, or both together.
 */
package com.example.slang

enum class ExplanationMode { GENERAL, CONTEXT, BOTH }
