/*
 * Maps a layout name from a design export to a layout, with CLASSIC for anything unmatched or
 * empty.
 */
package com.example.slang

enum class PermissionLayout(val exportName: String) {
    CLASSIC("classic"),
    CARDS("cards"),
    GRID("grid");

    companion object {
        fun fromExport(value: String): PermissionLayout =
            entries.firstOrNull { it.exportName == value } ?: CLASSIC
    }
}
