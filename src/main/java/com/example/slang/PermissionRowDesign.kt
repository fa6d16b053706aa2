/*
 * Holds one app row's packed colors, text size and spacing.
 */
package com.example.slang

data class PermissionRowDesign(
    val nameColor: Int,
    val rowColor: Int,
    val nameSizeSp: Float,
    val itemGapDp: Float,
)
