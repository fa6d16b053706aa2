/*
 * Gates two actions on four flags: reading needs all four, binding needs all but enabled.
 */
package com.example.slang

data class AccessFlags(
    val enabled: Boolean,
    val consent: Boolean,
    val interactive: Boolean,
    val unlocked: Boolean,
) {
    fun allowsReading(): Boolean = enabled && consent && interactive && unlocked
    fun allowsBinding(): Boolean = consent && interactive && unlocked
}
