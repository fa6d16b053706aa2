/*
 * Adds the settings screen's sample: one incoming chat message from "Carmen" with its slang
 * highlighted as in the demo chat, and below it the explanation card that the live service would
 * show for it. The message is analysed like a real one (SlangAnalyzer, then
 * ContextInterpreter.annotateMessage), and the card reads the explanation language and mode from
 * UserSettings each time it is built, so every rebuild of the screen follows those settings.
 */
package com.example.slang

import android.app.Activity
import android.text.SpannableString
import android.text.Spanned
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

/** The sample message; "olen" right before "cooked" gives it one context meaning. */
private const val CARMEN_MESSAGE = "Homme on eksam ja ma olen cooked"

internal fun addCarmenSample(activity: Activity, box: LinearLayout, settings: UserSettings, dictionary: List<SlangEntry>) {
    val matches = ContextInterpreter.annotateMessage(CARMEN_MESSAGE, SlangAnalyzer(dictionary).find(CARMEN_MESSAGE))
    // The bubble is styled like an incoming demo message: sender name on top, every found term
    // marked with a badge span.
    box.addView(SlgTheme.column(activity).apply {
        setPadding(SlgTheme.dp(activity, 13), SlgTheme.dp(activity, 10), SlgTheme.dp(activity, 13), SlgTheme.dp(activity, 10))
        background = SlgTheme.background(activity, R.color.slg_surface, 17, true)
        addView(SlgTheme.text(activity, "Carmen", 12f, R.color.slg_accent, bold = true))
        addView(SlgTheme.text(activity, CARMEN_MESSAGE, 15f).apply {
            text = SpannableString(CARMEN_MESSAGE).apply {
                matches.forEach { setSpan(SlangBadgeSpan(), it.start, it.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            }
            maxWidth = activity.resources.displayMetrics.widthPixels - SlgTheme.dp(activity, 70)
        })
    }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { bottomMargin = SlgTheme.dp(activity, 10) })
    // Without a dictionary match there is nothing to explain, so only the message is shown.
    if (matches.isEmpty()) return
    val holder = SlgTheme.column(activity)
    box.addView(holder, SlgTheme.margin(activity, bottom = 10))
    // As in the demo, closing the card leaves the "SL · n" badge, and the badge opens it again.
    fun show(open: Boolean) {
        holder.removeAllViews()
        if (open) {
            holder.addView(ExplanationCardView(
                activity, matches, settings.language, settings.explanationMode, matches.first().term,
                expanded = false, isServiceOverlay = false,
                canDisplay = { !activity.isFinishing && !activity.isDestroyed },
                onClose = { show(false) },
            ), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        } else {
            holder.addView(SlgTheme.button(activity, "SL · ${matches.size}", primary = true).apply {
                id = R.id.demo_open_hint
                contentDescription = activity.getString(R.string.ui_open_demo_hint)
                setOnClickListener { show(true) }
            })
        }
    }
    show(true)
}
