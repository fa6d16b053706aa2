/*
 * Helpers for showing a slang term as a styled badge: a span covering the whole term, and a row
 * that boxes a label under a scanning overlay, with an optional app logo beside it.
 */
package com.example.slang

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import java.util.Locale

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

/*
 * Builds a Material card that explains slang terms found in text, either as a service overlay or
 * as a demo card, with view IDs chosen for whichever host it is. The constructor builds the fixed
 * parts once: a header with logo, term and close button, an optional strip of term badges, the
 * summary, the alternatives toggle and an empty rows column. render() then refills them from
 * ExplanationPresentation.build whenever the selected term, the expansion or the preview colours
 * change. Every tap first checks canDisplay() and calls onInvalid() instead when it is false. A
 * non-null messageOverview switches render to a message mode that shows the overall meaning and
 * per-group term rows in place of one term with its alternatives.
 */
/**
 * The expanded flag is owned and mutated here; onExpanded is called only from toggleExpanded, so
 * collapsing after a badge tap does not report through it.
 */
internal class ExplanationCardView(
    context: Context,
    private val matches: List<SlangMatch>,
    private val language: ExplanationLanguage,
    private val mode: ExplanationMode,
    preferredTerm: String,
    private var expanded: Boolean,
    private val isServiceOverlay: Boolean,
    private val canDisplay: () -> Boolean,
    private val onClose: (String) -> Unit,
    private val onInvalid: () -> Unit = {},
    private val groups: List<MessageGroup> = emptyList(),
    private val messageOverview: String? = null,
    private val onExpanded: (Boolean) -> Unit = {},
) : MaterialCardView(context) {
    // Converts dp to pixels through SlgTheme using the constructor context, not cardContext.
    private val dp = { value: Int -> SlgTheme.dp(context, value) }
    // Starts as preferredTerm, but render overwrites it with the term that build resolves, so it
    // can differ from what the caller passed.
    private var selectedTerm = preferredTerm

    // Context whose locale follows the chosen explanation language.
    private val cardContext by lazy {
        // For BOTH the locale is taken from the first locale of the interface-language context, so
        // the card follows the app UI language.
        val locale = when (language) {
            ExplanationLanguage.EN -> Locale.ENGLISH
            ExplanationLanguage.ET -> Locale.forLanguageTag("et")
            ExplanationLanguage.BOTH -> InterfaceLanguage.localized(context).resources
                .configuration
                .locales[0]
        }
        // Works on a copy so the base context's configuration is left untouched; the new context
        // loads resources in the chosen locale.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        context.createConfigurationContext(configuration)
    }

    // Resolves strings through cardContext, so card labels follow the explanation language rather
    // than the device locale.
    private fun string(resId: Int, vararg args: Any): String =
        cardContext.getString(resId, *args)

    // Shared by taps on the summary and on the alternatives label; it flips expanded, reports the
    // new value, then rebuilds the rows.
    private fun toggleExpanded() {
        if (!canDisplay()) {
            onInvalid()
            return
        }
        expanded = !expanded
        onExpanded(expanded)
        render()
    }

    // Stays null until setPreviewColors is called; while it is null, notes use the muted theme
    // colour and alternative rows keep their default colour.
    private var previewTextColor: Int? = null

    // Declared before the init block, so these views already exist when init wires them into the
    // layout, and render can later update them in place.
    private val term = SlgTheme.text(context, "", 18f, bold = true)
    private val summary = SlgTheme.text(context, "", 16f)
    private val alternativeRows = SlgTheme.column(context)
    private val alternatives = SlgTheme.textButton(context, "")

    init {
        id = if (isServiceOverlay) R.id.overlay_card else R.id.demo_translation_card
        radius = dp(16).toFloat()
        strokeWidth = dp(1)
        strokeColor = SlgTheme.color(context, R.color.slg_line)
        cardElevation = dp(2).toFloat()
        setCardBackgroundColor(SlgTheme.color(context, R.color.slg_surface))

        val content = SlgTheme.column(context, gap = 14)
        content.addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                term.id = if (isServiceOverlay) R.id.overlay_term else R.id.demo_term
                addView(
                    ScanLogo(context, play = true, transparentMark = true),
                    LinearLayout.LayoutParams(dp(44), dp(32)).apply { marginEnd = dp(8) },
                )
                addView(
                    FrameLayout(context).apply {
                        // Without a message overview the term is wrapped by termWithLogo with its
                        // logo hidden; in message mode the bare term view is added.
                        addView(
                            if (messageOverview == null) termWithLogo(term, includeLogo = false) else term,
                            FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            ),
                        )
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(
                    SlgTheme.textButton(context, "×").apply {
                        id = if (isServiceOverlay) R.id.overlay_close else R.id.demo_close_hint
                        textSize = 24f
                        contentDescription = string(
                            if (isServiceOverlay) R.string.ui_close_explanation else R.string.ui_close_demo_explanation,
                        )
                        setTextColor(SlgTheme.color(context, R.color.slg_muted))
                        setOnClickListener {
                            // Reports the currently selected term, which may differ from
                            // preferredTerm after a badge tap or after render resolves it.
                            if (canDisplay()) onClose(selectedTerm) else onInvalid()
                        }
                    },
                    LinearLayout.LayoutParams(dp(44), dp(44)),
                )
            },
        )
        // Badges appear only on the overlay, outside message mode, and only with at least two
        // distinct terms. For example, matches with terms a, a, b give two distinct terms, so the
        // strip is shown; at most 12 badges are created.
        if (messageOverview == null && isServiceOverlay && matches.map { it.term }.distinct().size > 1) {
            content.addView(
                HorizontalScrollView(context).apply {
                    isHorizontalScrollBarEnabled = false
                    addView(
                        LinearLayout(context).apply {
                            matches.map { it.term }.distinct().take(12).forEach { candidate ->
                                addView(
                                    SlgTheme.textButton(context, candidate).apply {
                                        text = badgeText(candidate)
                                        textSize = 11f
                                        setOnClickListener {
                                            if (canDisplay()) {
                                                // Switching terms always collapses the alternatives
                                                // before the redraw.
                                                selectedTerm = candidate
                                                expanded = false
                                                render()
                                            } else {
                                                onInvalid()
                                            }
                                        }
                                    },
                                )
                            }
                        },
                    )
                },
            )
        }
        summary.id = if (isServiceOverlay) R.id.overlay_summary else R.id.demo_explanation_summary
        // In message mode render removes this listener and makes the summary non-clickable.
        summary.setOnClickListener { toggleExpanded() }
        content.addView(summary, SlgTheme.margin(context, 8))

        alternatives.id = if (isServiceOverlay) R.id.overlay_alternatives else R.id.demo_alternatives
        alternatives.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        alternatives.setPadding(0, dp(7), 0, dp(7))
        alternatives.setOnClickListener { toggleExpanded() }
        content.addView(alternatives, SlgTheme.margin(context, 3))
        content.addView(alternativeRows)

        // Puts a 3dp accent bar on the start side, while the content column takes all remaining
        // width.
        val shell = LinearLayout(context).apply {
            addView(
                View(context).apply { setBackgroundColor(SlgTheme.color(context, R.color.slg_accent)) },
                LinearLayout.LayoutParams(dp(3), LinearLayout.LayoutParams.MATCH_PARENT),
            )
            addView(content, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(shell)
        // Fills the card during construction; if canDisplay() is already false here, onInvalid()
        // fires before the caller has the view.
        render()
    }

    // Stores the foreground colour for views render creates later, then redraws so the note span
    // and rows pick it up.
    internal fun setPreviewColors(background: Int, foreground: Int) {
        previewTextColor = foreground
        setCardBackgroundColor(background)
        summary.setTextColor(foreground)
        alternatives.setTextColor(foreground)
        render()
    }

    private fun render() {
        if (!canDisplay()) {
            onInvalid()
            return
        }
        // When build returns null, the previous content stays on screen unchanged.
        val presentation = ExplanationPresentation.build(matches, selectedTerm, language, mode) ?: return
        selectedTerm = presentation.term
        term.text = presentation.term
        val locale = cardContext.resources.configuration.locales[0]
        if (messageOverview != null) {
            // The heading is a literal per language: only EN gets English, and both ET and BOTH
            // get the Estonian text.
            term.text = if (language == ExplanationLanguage.EN) "Message meaning" else "Sõnumi mõte"
            term.setTextColor(YO_BRAND_GOLD)
            summary.text = messageOverview.languageLabels()
            summary.contentDescription = renderSpoken(locale, messageOverview)
            summary.setOnClickListener(null)
            summary.isClickable = false
            alternatives.visibility = View.GONE
            alternativeRows.removeAllViews()
            // With no groups, all matches form one group with an empty body. Group 0 gets no
            // meaning row because the summary already shows the overview; each later group gets
            // its messageMeaning row before its term rows.
            groups.ifEmpty { listOf(MessageGroup("", matches)) }.forEachIndexed { index, group ->
                if (index > 0) {
                    val meaning = messageMeaning(group.body, group.terms, language)
                    alternativeRows.addView(
                        SlgTheme.text(context, meaning.languageLabels(), 16f).apply {
                            contentDescription = renderSpoken(locale, meaning)
                            setPadding(0, dp(14), 0, dp(6))
                        },
                    )
                }
                addTermRows(group.terms) { renderSpoken(locale, it) }
            }
            // Skips the single-term layout below, so the alternatives toggle stays hidden in
            // message mode.
            return
        }

        val definitionText = presentation.definition.languageLabels()
        val visibleText = SpannableStringBuilder(definitionText)
        presentation.context?.let { note ->
            visibleText.append("\n\n")
            visibleText.append(note.languageLabels())
            // Both spans start at the end of the definition, so they cover the blank-line
            // separator and the note. For example, a 10-character definition with a 5-character
            // note spans 10 to 17.
            visibleText.setSpan(
                RelativeSizeSpan(0.78f),
                definitionText.length,
                visibleText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            visibleText.setSpan(
                ForegroundColorSpan(previewTextColor ?: SlgTheme.color(context, R.color.slg_muted)),
                definitionText.length,
                visibleText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        summary.text = visibleText
        // Spoken text reads as: prefix label, the term, a full stop, then the spoken definition
        // and context joined by a blank line, then the tap hint.
        summary.contentDescription = buildString {
            append(string(
                if (isServiceOverlay) R.string.ui_accessibility_slang_explanations
                else R.string.ui_accessibility_demo_explanation,
            ))
            append(presentation.term)
            append(". ")
            append(renderSpoken(locale, listOfNotNull(presentation.definition, presentation.context).joinToString("\n\n")))
            append(string(R.string.ui_tap_other_meanings))
        }
        // When collapsed the label shows the alternatives count; when expanded it shows the hide
        // text. Its spoken description has no count.
        alternatives.text = if (expanded) {
            string(R.string.ui_hide_alternatives_visual)
        } else {
            string(R.string.ui_other_meanings_count, presentation.alternatives.size)
        }
        alternatives.contentDescription = if (expanded) {
            string(R.string.ui_hide_alternatives)
        } else string(R.string.ui_other_meanings)
        // Rows are rebuilt from scratch on every render, and the column is hidden while collapsed.
        alternativeRows.removeAllViews()
        alternativeRows.visibility = if (expanded) View.VISIBLE else View.GONE
        if (expanded) {
            alternativeRows.addView(SlgTheme.divider(context))
            presentation.alternatives.forEachIndexed { index, alternative ->
                val number = index + 1
                alternativeRows.addView(
                    SlgTheme.text(context, "$number.  ${alternative.languageLabels()}", 13f).apply {
                        contentDescription = "$number.  ${renderSpoken(locale, alternative)}"
                        // Applied only once preview colours exist; otherwise the SlgTheme text
                        // colour stays.
                        previewTextColor?.let(::setTextColor)
                        setPadding(0, dp(9), 0, dp(3))
                    },
                )
            }
        }
    }

    // Uses the locale overload of languageLabels, while visible text uses the default overload.
    private fun renderSpoken(locale: Locale, value: String): String =
        value.languageLabels(locale)

    // Appends to alternativeRows without clearing it, so the caller must clear first. Each
    // distinct term gets a presentation built from its own match alone. A term whose build is null
    // is skipped along with its divider.
    private fun addTermRows(terms: List<SlangMatch>, spoken: (String) -> String) {
        terms.distinctBy { it.term }.forEach { match ->
            val termExplanation = ExplanationPresentation.build(
                listOf(match),
                match.term,
                language,
                mode,
            ) ?: return@forEach
            alternativeRows.addView(SlgTheme.divider(context))
            alternativeRows.addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, dp(6), 0, dp(6))
                    addView(
                        SlgTheme.text(context, "", 15f, bold = true).apply {
                            text = badgeText(match.term)
                            setPadding(dp(2), dp(5), dp(2), dp(5))
                            // Caps the badge width so the weighted definition column next to it
                            // keeps room.
                            maxWidth = dp(105)
                        },
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ),
                    )
                    addView(
                        SlgTheme.text(context, termExplanation.definition.languageLabels(), 15f).apply {
                            contentDescription = spoken(termExplanation.definition)
                            setPadding(dp(10), 0, 0, 0)
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                    )
                },
            )
        }
    }
}
