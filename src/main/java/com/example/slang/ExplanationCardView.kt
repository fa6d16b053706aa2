/*
 * Helpers for showing a slang term as a styled badge: a span covering the whole term, and a row
 * that boxes a label under a scanning overlay, with an optional app logo beside it.
 */
package com.example.slang

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

val YO_BRAND_GOLD = Color.rgb(246, 204, 88)

fun badgeText(term: String): SpannableString = SpannableString(term).apply {
    // Empty text is skipped because setSpan rejects a zero-length exclusive span.
    if (isNotEmpty()) setSpan(SlangBadgeSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun termWithLogo(label: TextView, includeLogo: Boolean = true): LinearLayout = LinearLayout(label.context).apply {
    gravity = Gravity.CENTER_VERTICAL
    // Weight 1 lets the boxed label take the row's free width, leaving the logo at its fixed 36
    // dp.
    addView(FrameLayout(context).apply {
        setBackgroundColor(0xFF112947.toInt())
        // The passed label is restyled in place, and it must not already have a parent, since the
        // addView below would throw.
        label.setTextColor(YO_BRAND_GOLD); label.gravity = Gravity.CENTER; label.setPadding(context.dp(9), context.dp(4), context.dp(9), context.dp(4))
        addView(label, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        addView(WordScanEffect(context, true), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    if (includeLogo) {
        addView(ImageView(context).apply { setImageResource(R.drawable.yo_launcher); contentDescription = "Yo SLG" },
            LinearLayout.LayoutParams(context.dp(36), context.dp(36)).apply { leftMargin = context.dp(6) })
    }
}

private fun Context.dp(value: Int) = SlgTheme.dp(this, value)
