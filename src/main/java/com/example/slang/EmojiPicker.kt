/*
 * Shows a scrollable row of emoji buttons taken from dictionary entries, with a details area
 * beneath. Tapping an emoji either inserts it at once or fills the details area with its preview
 * and add and cancel buttons. clearPreview empties that area and is also called from outside when
 * the cursor moves.
 */
package com.example.slang

import android.content.Context
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

class EmojiPicker(
    context: Context,
    entries: List<SlangEntry>,
    private val settings: UserSettings,
    private val readContext: () -> Pair<String, String>,
    private val insert: (String) -> Unit
) : LinearLayout(context) {
    private val details = SlgTheme.column(context)

    init {
        orientation = VERTICAL
        fun px(value: Int) = SlgTheme.dp(context, value)
        setPadding(px(12), px(8), px(12), px(8))
        setBackgroundColor(SlgTheme.color(context, R.color.slg_surface))
        val row = LinearLayout(context)
        // Keeps entries whose first code point is in the Unicode Other Symbol category, which
        // covers most emoji; empty terms are dropped before codePointAt could fail on them.
        entries.filter { it.term.isNotEmpty() && Character.getType(it.term.codePointAt(0)) == Character.OTHER_SYMBOL.toInt() }.forEach { entry ->
            val meaning = MeaningFormatter.lines(SlangMatch(entry.term, entry.meanings, 0, entry.term.length, entry.english), settings.language).first()
            val emoji = SlgTheme.button(context, entry.term)
                .apply {
                    textSize = 30f
                    minHeight = px(56)
                    // Screen readers announce the emoji followed by its first formatted meaning.
                    contentDescription = "${entry.term}, $meaning"
                    setOnClickListener { select(entry) }
                }
            row.addView(emoji, LayoutParams(px(60), LayoutParams.WRAP_CONTENT).apply { marginEnd = px(4) })
        }
        addView(HorizontalScrollView(context).apply { addView(row) }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(details, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun clearPreview() = details.removeAllViews()

    private fun select(entry: SlangEntry) {
        clearPreview()
        val warnings = settings.emojiContextWarnings
        // Surrounding text is read only when context warnings are on; otherwise empty strings are
        // passed, so the evaluation sees no sentence.
        val (before, after) = if (warnings) readContext() else "" to ""
        val result = EmojiPreview.evaluate(entry, before, after, settings.language, settings.emojiMeaningPreview, warnings)
        // With nothing to show, the tap inserts directly and no preview is built.
        if (result.meanings.isEmpty() && result.contextMeaning == null) { insert(entry.term); return }
        details.addView(SlgTheme.text(context, entry.term, 36f))
        if (result.meanings.isNotEmpty()) details.addView(SlgTheme.text(context, result.meanings.joinToString("\n\n"), 17f))
        result.contextMeaning?.let { details.addView(SlgTheme.text(context, "Võimalik teine tähendus selles lauses\n$it", 16f, italic = true)) }
        val actions = LinearLayout(context)
        actions.addView(SlgTheme.button(context, "Lisa emoji", primary = true).apply { setOnClickListener { clearPreview(); insert(entry.term) } },
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        actions.addView(SlgTheme.textButton(context, "Loobu").apply { setOnClickListener { clearPreview() } },
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        details.addView(actions)
    }
}
