/*
 * Selects which language or languages formatted meanings are shown in.
 */
package com.example.slang

enum class ExplanationLanguage { ET, EN, BOTH }
