/*
 * Shows the accessibility service's own views over other apps: the explanation card, the
 * "SL · n" badge that opens it, the binding action button, and a card anchored below one message
 * line. Each is a separate accessibility-overlay window added through the service's
 * WindowManager; only one is shown at a time, so showing any of them replaces the one before.
 * Every show first checks its guard and every tap checks it again: a stale tap only removes the
 * view. The card follows the card text size and transparency chosen in UserSettings.
 */
package com.example.slang

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import kotlin.math.min
import kotlin.math.roundToInt

class BubbleOverlay(private val service: AccessibilityService) {
    private val settings = UserSettings(service)
    private val windowManager = service.getSystemService(WindowManager::class.java)
    private var shown: View? = null
    /**
     * True while the shown view is a card placed below a message, which a scroll or text change
     * moves away from its message.
     */
    private var anchored = false

    val isVisible: Boolean get() = shown != null

    /**
     * Shows the card for matches, opened on preferredTerm (or the first match). With messageText
     * it shows the message meaning instead: the meaning of the first group (or, without groups, of
     * messageText with matches) as the summary and every group's terms below it. Returns whether
     * the card was added.
     */
    fun show(
        matches: List<SlangMatch>,
        language: ExplanationLanguage,
        mode: ExplanationMode,
        guard: () -> Boolean,
        onClose: (String) -> Unit,
        preferredTerm: String? = null,
        messageText: String? = null,
        groups: List<MessageGroup> = emptyList()
    ): Boolean {
        if (matches.isEmpty() || !guard()) return false
        // The card shows group 0's meaning in its summary and only later groups get their own
        // meaning row, so with groups the summary is the first group's meaning.
        val overview = messageText?.let { text ->
            groups.firstOrNull()?.let { messageMeaning(it.body, it.terms, language) }
                ?: messageMeaning(text, matches, language)
        }
        val card = card(matches, language, mode, preferredTerm ?: matches.first().term, guard, groups, overview) { term ->
            hide(); onClose(term)
        }
        return add(card, params(cardWidth(service.resources.displayMetrics.widthPixels), WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, dp(80)), guard)
    }

    /**
     * The small "SL · n" button the demo shows in badge mode, n being the number of matches.
     */
    fun badge(matches: List<SlangMatch>, guard: () -> Boolean, onOpen: () -> Unit): Boolean {
        if (matches.isEmpty() || !guard()) return false
        val badge = SlgTheme.button(themed(), "SL · ${matches.size}", primary = true).apply {
            setOnClickListener { if (guard()) onOpen() else hide() }
        }
        return add(badge, params(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END, dp(12), dp(80)), guard)
    }

    /**
     * One labelled button, used by the binding flow.
     */
    fun action(label: String, guard: () -> Boolean, onTap: () -> Unit): Boolean {
        if (!guard()) return false
        val button = SlgTheme.button(themed(), label, primary = true).apply {
            setOnClickListener { if (guard()) onTap() else hide() }
        }
        return add(button, params(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, dp(80)), guard)
    }

    /**
     * A card for one match placed under the message box, inside viewport and clear of obstacles,
     * all in screen pixels. Nothing is shown (false) when window windowId is no longer focused or
     * when no such spot exists.
     */
    fun showBelowMessage(
        match: SlangMatch,
        language: ExplanationLanguage,
        mode: ExplanationMode,
        message: Box,
        viewport: Box,
        obstacles: List<Box>,
        windowId: Int,
        window: Box,
        guard: () -> Boolean,
        onClose: () -> Unit
    ): Boolean {
        if (!guard() || service.windows.none { it.id == windowId && it.isFocused }) return false
        val width = cardWidth(window.right - window.left)
        if (width <= 0) return false
        val card = card(listOf(match), language, mode, match.term, guard, emptyList(), null) { hide(); onClose() }
        // Measured at its final width, so the placement knows how tall the card will be.
        card.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val box = AnchoredCardPlacement.below(message, viewport, obstacles, width, card.measuredHeight, dp(6)) ?: return false
        return add(card, params(width, box.bottom - box.top, Gravity.TOP or Gravity.LEFT, box.left, box.top), guard, anchoredCard = true)
    }

    fun hide() {
        shown?.let { view -> runCatching { windowManager.removeViewImmediate(view) } }
        shown = null
        anchored = false
    }

    fun hideAnchored() {
        if (anchored) hide()
    }

    private fun add(view: View, params: WindowManager.LayoutParams, guard: () -> Boolean, anchoredCard: Boolean = false): Boolean {
        hide()
        // Building the view may outlast the chat, so the guard is asked once more before adding.
        if (!guard()) return false
        return runCatching { windowManager.addView(view, params) }.onSuccess {
            shown = view
            anchored = anchoredCard
        }.isSuccess
    }

    /**
     * A stale card (guard false on a tap or a redraw) removes itself.
     */
    private fun card(
        matches: List<SlangMatch>,
        language: ExplanationLanguage,
        mode: ExplanationMode,
        term: String,
        guard: () -> Boolean,
        groups: List<MessageGroup>,
        overview: String?,
        onClose: (String) -> Unit
    ) = ExplanationCardView(
        themed(settings.cardTextSize / 12f), matches, language, mode, term,
        expanded = false, isServiceOverlay = true, canDisplay = guard, onClose = onClose,
        onInvalid = { hide() }, groups = groups, messageOverview = overview
    ).apply {
        // Transparency applies to the background only, as in the settings preview: 35 percent
        // leaves 166 of 255 alpha, and the text stays opaque.
        val surface = cardBackgroundColor.defaultColor
        val alpha = ((100 - settings.cardTransparency) * 255f / 100f).roundToInt()
        setCardBackgroundColor(Color.argb(alpha, Color.red(surface), Color.green(surface), Color.blue(surface)))
    }

    /**
     * The app's skin theme, which the Material views need; textScale scales every sp size, so a
     * card text size of 12 (the default) keeps the card's own sizes and 8 shows two thirds of them.
     */
    private fun themed(textScale: Float = 1f): Context {
        val configuration = Configuration(service.resources.configuration)
        configuration.fontScale *= textScale
        return ContextThemeWrapper(service.createConfigurationContext(configuration), YoSkin.style(service))
    }

    // Up to 420 dp wide, with 12 dp left free on each side of the given width.
    private fun cardWidth(available: Int) = min(available - dp(24), dp(420))

    /**
     * Overlay windows do not take focus, so the chat app stays focused and keeps its keyboard;
     * x and y are screen pixels from the gravity's edges.
     */
    private fun params(width: Int, height: Int, gravity: Int, x: Int, y: Int) = WindowManager.LayoutParams(
        width, height, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
    ).apply {
        this.gravity = gravity
        this.x = x
        this.y = y
    }

    private fun dp(value: Int) = SlgTheme.dp(service, value)
}
