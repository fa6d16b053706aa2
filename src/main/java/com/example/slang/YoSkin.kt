/*
 * Picks the color skin saved in shared preferences and turns generic slg color ids into that
 * skin's real colors. style reads the "palette" string and maps it to a style resource. color then
 * finds that style in the nested map and reads the mapped color from the context. The preference
 * is read on every color call, so a changed palette takes effect on the next lookup.
 */
package com.example.slang

import android.content.Context

// One place for the three skins. A skin only swaps these color slots.
object YoSkin {
    /**
     * Each outer key is a style resource, and its inner map sends each generic slg slot to that
     * skin's color; the default theme has no entry here.
     */
    private val colors = mapOf(
        R.style.YoPaper to mapOf(
            R.color.slg_bg to R.color.paper_bg,
            R.color.slg_surface to R.color.paper_surface,
            R.color.slg_text to R.color.paper_text,
            R.color.slg_muted to R.color.paper_muted,
            R.color.slg_line to R.color.paper_line,
            R.color.slg_accent to R.color.paper_accent,
            R.color.slg_accent_ink to R.color.paper_accent_ink,
            R.color.slg_soft to R.color.paper_soft,
            R.color.slg_own to R.color.paper_own
        ),
        R.style.YoBlue to mapOf(
            R.color.slg_bg to R.color.blue_bg,
            R.color.slg_surface to R.color.blue_surface,
            R.color.slg_text to R.color.blue_text,
            R.color.slg_muted to R.color.blue_muted,
            R.color.slg_line to R.color.blue_line,
            R.color.slg_accent to R.color.blue_accent,
            R.color.slg_accent_ink to R.color.blue_accent_ink,
            R.color.slg_soft to R.color.blue_soft,
            R.color.slg_own to R.color.blue_own
        ),
        R.style.YoPastel to mapOf(
            R.color.slg_bg to R.color.pastel_bg,
            R.color.slg_surface to R.color.pastel_surface,
            R.color.slg_text to R.color.pastel_text,
            R.color.slg_muted to R.color.pastel_muted,
            R.color.slg_line to R.color.pastel_line,
            R.color.slg_accent to R.color.pastel_accent,
            R.color.slg_accent_ink to R.color.pastel_accent_ink,
            R.color.slg_soft to R.color.pastel_soft,
            R.color.slg_own to R.color.pastel_own
        )
    )

    fun style(context: Context): Int {
        // A missing key yields "a", which matches no branch, so it falls to the default theme like
        // any unknown value.
        return when (context.getSharedPreferences("permission_design", Context.MODE_PRIVATE)
            .getString("palette", "a")) {
            "pastel" -> R.style.YoPastel
            "b" -> R.style.YoBlue
            "paper" -> R.style.YoPaper
            else -> R.style.Theme_YouthSlangDictionary
        }
    }

    fun color(context: Context, id: Int): Int {
        // Example: with palette "b", slg_accent becomes blue_accent; under the default theme, or
        // for an id absent from the inner map, the id is used unchanged.
        val mapped = colors[style(context)]?.get(id) ?: id
        return context.getColor(mapped)
    }
}
