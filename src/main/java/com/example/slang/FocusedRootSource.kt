/*
 * Adapts the service into a function that yields its focused app root, or null.
 */
package com.example.slang

internal class FocusedRootSource(private val service: AccessibilityTranslatorService) : () -> ChatNode? {
    override fun invoke(): ChatNode? = service.focusedAppRoot()
}
