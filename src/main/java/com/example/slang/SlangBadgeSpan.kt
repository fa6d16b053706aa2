/*
 * Marks a slang term inside running text as a badge: brand gold letters on the navy of the term
 * box (see termWithLogo), over exactly the spanned characters. It only changes how characters are
 * drawn, not their width, so a marked term still wraps with the text around it and taps on a
 * clickable span over the same range keep landing on the right offsets.
 */
package com.example.slang

import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance

class SlangBadgeSpan : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(paint: TextPaint) {
        paint.bgColor = BADGE_NAVY
        paint.color = YO_BRAND_GOLD
        paint.isUnderlineText = false
    }

    private companion object {
        // The same navy as the term box in termWithLogo; gold on it stays readable on any skin.
        const val BADGE_NAVY = 0xFF112947.toInt()
    }
}
