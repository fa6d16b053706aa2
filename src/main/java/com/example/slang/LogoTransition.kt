/*
 * Bundles a logo face with its vertical scale, vertical offset and animating flag.
 */
package com.example.slang

data class LogoTransition(
    val face: LogoFace,
    val scaleY: Float,
    val animating: Boolean,
    val offsetY: Float = 0f,
)
