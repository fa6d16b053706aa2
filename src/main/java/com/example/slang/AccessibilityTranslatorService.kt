/*
 * Watches accessibility events and a main-thread polling loop to decide whether the focused
 * application window is an authorized chat or a debug test window. It reads that window's text,
 * finds dictionary matches and shows them as a bubble card, inline outlines or a badge. Every path
 * goes through inspect: watch calls it every 350 ms without capture, scan calls it with capture,
 * and event handling posts one or the other. Shared fields such as lastIdentity, lastTestWindow,
 * the selected-message baseline and two generation counters tie each posted callback to the chat
 * that was current when it was created, so clear must run whenever that chat stops being current.
 * A pending package switches inspect into a binding flow: an action is shown, then a dialog that
 * saves a SELECTED rule.
 */
package com.example.slang

import android.accessibilityservice.AccessibilityService
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.math.min

class AccessibilityTranslatorService : AccessibilityService() {
    /**
     * Every callback is posted to the main looper, so inspect, scan, selected-message refreshes
     * and dictionary swaps run one at a time and never overlap.
     */
    internal val handler = Handler(Looper.getMainLooper())

    private lateinit var settings: UserSettings
    internal lateinit var overlay: BubbleOverlay
    private lateinit var analyzer: SlangAnalyzer
    private lateinit var dictionaryRefresh: DictionaryRefresh
    /**
     * This single-thread executor is handed to DictionaryRefresh and stopped with shutdownNow in
     * onDestroy.
     */
    private val dictionaryExecutor = Executors.newSingleThreadExecutor()
    /**
     * Invalidated on clear, on a chat change and on a permission change, so a guard built for an
     * earlier chat fails and its dictionary swap is skipped.
     */
    private val dictionaryGeneration = MessageRefreshGeneration()
    internal lateinit var inline: InlineTextOverlay
    private lateinit var access: ChatAccess
    internal lateinit var windowText: WindowTextAccess
    private lateinit var adapters: TrustedChatAdapters
    private val memory = BubbleMemory()

    /**
     * Guards the delayed selected-message refresh; invalidateSelectedRefresh bumps it so any guard
     * created earlier returns false.
     */
    private val selectedGeneration = MessageRefreshGeneration()

    /**
     * The chat currently bound, or null. showMatches branches on it as either a ChatIdentity or an
     * OpenChat.
     */
    private var lastIdentity: ReadableChat? = null
    /**
     * Uptime of the last inline show attempt. A non-capture inspect re-posts scan for an open chat
     * only after more than 1800 ms have passed since then.
     */
    private var lastInlineAttempt = 0L
    /**
     * Uptime at which the current structured chat was first seen; events older than this are not
     * treated as message changes.
     */
    private var selectedContextStartedAt = 0L
    /**
     * Message ids visible in the structured chat. Null means there is no baseline, and then no
     * change in the visible set is detected.
     */
    private var visibleSelectedMessages: Set<String>? = null
    private var selectedRefresh: Runnable? = null
    private var dialog: AlertDialog? = null
    private var dialogIdentity: ChatIdentity? = null
    /**
     * Key "package:windowId:stableKey" of the binding action last shown, so the same action is not
     * shown again while the overlay is still visible.
     */
    private var calibrationState: String? = null
    private var lastSnapchatStatus: String? = null
    private var lastWindowTestStatus: String? = null
    /**
     * Package, window id and chat key of the last recorded visit, so consecutive measurements of
     * the same visit count once.
     */
    private var lastMeasuredVisit: Triple<String, Int, String?>? = null
    internal var lastTestWindow: WindowTextAccess.Window? = null
    internal var checkingTestWindow = false
    internal var destroyed = false

    /**
     * Registered in onServiceConnected. A structured chat is cleared entirely; otherwise only a
     * pending selected-message refresh and its baseline are dropped.
     */
    private val permissionChange: () -> Unit = {
        dictionaryGeneration.invalidate()
        if (lastIdentity is ChatIdentity) clear() else invalidateSelectedRefresh()
    }

    /**
     * Fields are assigned before the permission observer and the watch and scan loops start,
     * because those callbacks use every lateinit field.
     */
    override fun onServiceConnected() {
        WindowDiagnostics.initialize(this)
        settings = UserSettings(this)
        overlay = BubbleOverlay(this)
        val dictionary = AssetDictionaryRepository(this)
        analyzer = SlangAnalyzer(dictionary.entries())
        // Receives the release cache, the executor, a feed supplier that yields null unless the
        // application implements ReviewedDictionaryFeedSource, and the elapsed-realtime clock.
        dictionaryRefresh = DictionaryRefresh(
            dictionary.releaseCache,
            dictionaryExecutor,
            { (application as? ReviewedDictionaryFeedSource)?.currentReviewedDictionaryFeed() },
            ElapsedRealtimeClock
        )
        inline = InlineTextOverlay(this, analyzer)
        adapters = TrustedChatAdapters((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        val root = FocusedRootSource(this)
        // The test-window predicate is checked on each call and requires all of these: API 34 or
        // later, a debuggable build, reading allowed, a package from testWindowApps, no pending
        // binding, window reading allowed for that package, and a rule mode other than SELECTED.
        windowText = WindowTextAccess(root) { packageName ->
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
                currentFlags().allowsReading() &&
                packageName in testWindowApps &&
                settings.pendingPackage == null &&
                settings.windowReadingAllowed(packageName) &&
                settings.rule(packageName).mode != ChatMode.SELECTED
        }
        // Each call reads live state, so ChatAccess always sees the current root, flags and rules
        // instead of values captured at connect time.
        access = ChatAccess(object : ChatAccessSource {
            override fun currentRoot() = focusedAppRoot()
            override fun flags() = currentFlags()
            override fun rule(packageName: String) = settings.rule(packageName)
            // A profile is returned only for that one package, and only when open chats are
            // enabled and the installation check passes; every other package gets null.
            override fun openProfile(packageName: String) =
                SnapchatChat.profile.takeIf { packageName == "com.snapchat.android" && settings.snapchatOpenChats && matchesSnapchatInstallation(packageManager) }
        }, adapters)
        settings.observeReadingPermission(permissionChange)
        handler.post(watch)
        handler.post(scan)
    }

    /**
     * singleOrNull yields null when no application window is focused or when more than one reports
     * focus.
     */
    private fun focusedAppWindow() =
        windows.singleOrNull { it.type == AccessibilityWindowInfo.TYPE_APPLICATION && it.isFocused }

    internal fun focusedAppRoot(): ChatNode? {
        val window = focusedAppWindow() ?: return null
        // On API 33 and later the root is fetched with getRoot(0); older versions use the root
        // property.
        val root = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) window.getRoot(0) else window.root
        // A root whose windowId differs from the window's id is discarded, so text is never taken
        // from another window.
        return root?.takeIf { it.windowId == window.id }?.let(::AndroidChatNode)
    }

    /**
     * A fresh snapshot on each call, including whether the screen is interactive and the keyguard
     * is unlocked.
     */
    private fun currentFlags() = AccessFlags(
        enabled = settings.enabled,
        consent = settings.consent,
        interactive = getSystemService(PowerManager::class.java).isInteractive,
        unlocked = !getSystemService(KeyguardManager::class.java).isKeyguardLocked
    )

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Events that arrive before onServiceConnected has built ChatAccess are ignored.
        if (!::access.isInitialized || event == null) return
        // Once consent is withdrawn, clear runs only while something is still shown or bound, so
        // repeated events cost nothing.
        if (!settings.consent) {
            if (lastIdentity != null || lastTestWindow != null || overlay.isVisible || inline.isVisible) clear()
            return
        }
        val eventPackage = event.packageName?.toString()
        // A pinned test window takes precedence over a bound chat.
        val pinnedWindowId = lastTestWindow?.id ?: lastIdentity?.windowId
        // Counts as a window change if the event is a window-state change, or, on API 28 and
        // later, a windows-changed event carrying the focus or removal bit.
        val windowStateChanged = event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                event.eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED &&
                event.windowChanges and (AccessibilityEvent.WINDOWS_CHANGE_FOCUSED or AccessibilityEvent.WINDOWS_CHANGE_REMOVED) != 0)
        if (pinnedWindowId != null && windowStateChanged) {
            val focused = focusedAppWindow()
            // When focus leaves the pinned window, everything is cleared and a queued scan is
            // cancelled. A new inspection is posted unless the event came from this service's own
            // package.
            if (focused?.id != pinnedWindowId) {
                clear()
                handler.removeCallbacks(scan)
                if (eventPackage != packageName) handler.post { inspect(false) }
                return
            }
        }
        // Events from this service's own overlays go no further, so showing a card cannot trigger
        // another scan.
        if (eventPackage == packageName) return
        // In test-window mode, window-level changes may invalidate the snapshot, and text changes
        // or scrolls hide anchored cards. Removing scan before postDelayed merges a burst of
        // events into one scan 120 ms after the last.
        lastTestWindow?.let { pinned ->
            val changedWindowState = event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && eventPackage == pinned.packageName
            val changedWindows = event.eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED
            val changedContent = eventPackage == pinned.packageName &&
                (event.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED ||
                    (event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED &&
                        event.contentChangeTypes and AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT != 0))
            if (changedWindowState || changedWindows) {
                if (windowText.invalidateOnChange(pinned, changedWindowState)) {
                    overlay.hide()
                    inline.clear()
                    memory.reset()
                }
            }
            if (changedContent) {
                inline.clear()
                overlay.hideAnchored()
            }
            handler.removeCallbacks(scan)
            handler.postDelayed(scan, 120)
            return
        }
        val openChat = lastIdentity as? OpenChat
        val structuredChat = lastIdentity as? ChatIdentity
        val openChatChanged = eventPackage == "com.snapchat.android" || (openChat != null && eventPackage == openChat.packageName)
        if (!openChatChanged) {
            // Only events from the bound structured chat's own package and window are considered.
            if (structuredChat != null && eventPackage == structuredChat.packageName && event.windowId == structuredChat.windowId) {
                // A chat that is no longer current is cleared. Otherwise, content changes and
                // scrolls newer than the chat's start go to onSelectedMessageChange.
                if (!access.isCurrent(structuredChat)) clear()
                else if (event.eventTime >= selectedContextStartedAt && (
                        event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED ||
                            event.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED
                        )
                ) {
                    onSelectedMessageChange(structuredChat, event)
                }
            }
            handler.post { inspect(false) }
            return
        }
        // Events from the open-chat package drop the cached open chat and any shown result, then
        // trigger one scan 120 ms later.
        access.invalidateOpenChat()
        if (openChat != null) {
            overlay.hide()
            inline.clear()
        }
        handler.removeCallbacks(scan)
        handler.postDelayed(scan, 120)
    }

    /**
     * Bumping the generation makes the guard of an already-posted refresh fail even if
     * removeCallbacks misses it. clearMessages=false keeps the visible-message baseline.
     */
    private fun invalidateSelectedRefresh(clearMessages: Boolean = true) {
        selectedGeneration.invalidate()
        selectedRefresh?.let(handler::removeCallbacks)
        selectedRefresh = null
        if (clearMessages) visibleSelectedMessages = null
    }

    /**
     * Turns a content change or scroll in a bound structured chat into at most one delayed re-read
     * of a single message.
     */
    private fun onSelectedMessageChange(identity: ChatIdentity, event: AccessibilityEvent) {
        if (settings.pendingPackage != null || !access.isCurrent(identity)) return clear()
        val source = event.source
        val sourceViewId = source?.viewIdResourceName
        // Events from the composer, an editable field or a password field are ignored, so typed
        // text is never read.
        if (sourceViewId == identity.profile.composerId || source?.isEditable == true || source?.isPassword == true) return
        val adapter = adapters.forPackage(identity.packageName) ?: return
        // The source counts as a message only if it is in the same window and package and its view
        // id is the chat's messagesId or one of the adapter's message ids.
        val eventSourceIsMessage = source != null && source.windowId == identity.windowId &&
            source.packageName?.toString() == identity.packageName &&
            sourceViewId != null &&
            (sourceViewId == identity.messagesId || sourceViewId in adapter.messageIds)
        val textChanged = event.contentChangeTypes and AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT != 0
        val layoutChanged = event.contentChangeTypes and AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE != 0
        val scrolled = event.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED
        // Events that do not come from a message count only when a subtree changed or the view
        // scrolled.
        if (!eventSourceIsMessage && !layoutChanged && !scrolled) return
        val previousVisibleMessages = visibleSelectedMessages
        val currentVisibleMessages = access.selectedMessageIds(identity)
        val visibleMessagesChanged = previousVisibleMessages != null && previousVisibleMessages != currentVisibleMessages
        // Text changed on a visible message id: that id is re-read. A layout change on a message
        // altered the visible set: the single visible id is re-read, or null if zero or several
        // are visible. Any other change to the set: null, which only hides current results.
        // Anything else returns without touching state.
        val changedTarget = when {
            eventSourceIsMessage && textChanged && sourceViewId != null &&
                currentVisibleMessages?.contains(sourceViewId) == true -> sourceViewId
            eventSourceIsMessage && layoutChanged && visibleMessagesChanged -> currentVisibleMessages?.singleOrNull()
            visibleMessagesChanged -> null
            else -> return
        }
        // Only message-sourced events move the baseline; other changes leave it, so a later
        // message event still compares against the older set.
        if (eventSourceIsMessage) visibleSelectedMessages = currentVisibleMessages
        invalidateSelectedRefresh(clearMessages = false)
        overlay.hide()
        inline.clear()
        memory.invalidatePresentation()
        // With no target, the display stays cleared until a later change or scan.
        if (changedTarget == null || currentVisibleMessages == null) return
        // The guard also requires the visible set to be unchanged, so a refresh posted before
        // another scroll does nothing.
        val guard = selectedGeneration.guard {
            !destroyed && lastIdentity == identity && settings.pendingPackage == null && access.isCurrent(identity) &&
                access.selectedMessageIds(identity) == currentVisibleMessages
        }
        // The refresh reads only the target message, then checks the guard again before showing,
        // because the read itself may outlast the chat.
        val refresh = Runnable {
            val text = access.readSelectedMessage(identity, changedTarget, guard) ?: return@Runnable
            val matches = ContextInterpreter.annotateMessage(text, analyzer.find(text))
            if (guard()) showMatches(identity, matches, fresh = guard)
        }
        // Kept in selectedRefresh so the next change or clear can cancel it before its 120 ms
        // delay ends.
        handler.postDelayed(refresh, 120)
        selectedRefresh = refresh
    }

    /**
     * Generations are invalidated first so any posted work fails its guard. inline is assigned
     * after overlay in onServiceConnected, hence its own initialization check.
     */
    private fun clear() {
        dictionaryGeneration.invalidate()
        invalidateSelectedRefresh()
        lastMeasuredVisit = null
        if (lastIdentity is OpenChat) access.invalidateOpenChat()
        overlay.hide(); memory.reset(); lastIdentity = null; calibrationState = null
        if (lastTestWindow != null) windowText.invalidate()
        lastTestWindow = null
        if (::inline.isInitialized) inline.clear()
        dialog?.dismiss(); dialog = null; dialogIdentity = null
    }

    /**
     * On the main thread the check runs directly. Elsewhere it is posted to the main looper and
     * awaited for up to 1200 ms. A failed post, a timeout, an interruption or an exception thrown
     * by allowed all yield false; cancel(false) stops a task that has not started yet.
     */
    private fun canRefreshDictionary(allowed: () -> Boolean): Boolean {
        if (Looper.myLooper() == handler.looper) return allowed()
        // Decide on the main thread, where the chat state is kept, and give up after a short wait.
        val decision = FutureTask(Callable { allowed() })
        if (!handler.post(decision)) return false
        return try {
            decision.get(1200, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            decision.cancel(false)
            false
        }
    }

    /**
     * capture=false only tracks which chat is bound and schedules work, while capture=true reads
     * text. approvedIdentity ties a follow-up capture to the chat that scheduled it.
     */
    private fun inspect(capture: Boolean, approvedIdentity: ReadableChat? = null) {
        if (!::access.isInitialized) return
        if (!currentFlags().allowsBinding()) return clear()
        val pending = settings.pendingPackage
        // While the binding dialog is showing, the only check is that its chat is still the single
        // binding option; nothing else is inspected.
        dialog?.let { window -> if (window.isShowing) {
            dialogIdentity?.let { if (access.bindingOptions(it.packageName).singleOrNull() != it) clear() }
            return
        } }
        // A pending binding replaces normal reading, so a pinned test window is dropped first.
        if (pending != null) {
            if (lastTestWindow != null) clear()
            return inspectBinding(pending)
        }
        // Reset outside binding, so the binding action is shown again the next time a binding
        // starts.
        calibrationState = null

        val authorizedIdentity = access.authorizedIdentity()
        // A follow-up capture is dropped when the authorized or bound chat has changed since it
        // was posted.
        if (approvedIdentity != null && (authorizedIdentity != approvedIdentity || lastIdentity != approvedIdentity)) return
        // Without an authorized chat, the debug test window is used. For the package checked here
        // it is used only while a composer is visible in the focused root.
        if (authorizedIdentity == null) {
            val testWindow = windowText.current() ?: return clear()
            if (testWindow.packageName == "com.discord" && !discordComposerVisible(focusedAppRoot())) return clear()
            return inspectTestWindow(testWindow, capture)
        }
        if (lastTestWindow != null) clear()
        // On a new chat, old results and pending work are dropped, and the visible messages become
        // the baseline for later change detection.
        if (authorizedIdentity != lastIdentity) {
            dictionaryGeneration.invalidate()
            invalidateSelectedRefresh()
            overlay.hide(); inline.clear(); memory.reset(); lastIdentity = authorizedIdentity
            if (authorizedIdentity is ChatIdentity) {
                selectedContextStartedAt = SystemClock.uptimeMillis()
                // Messages already visible when the chat opens are the baseline for later changes.
                visibleSelectedMessages = access.selectedMessageIds(authorizedIdentity)
            }
            val isCurrent = dictionaryGeneration.guard {
                !destroyed && lastIdentity == authorizedIdentity && settings.pendingPackage == null && access.isCurrent(authorizedIdentity)
            }
            dictionaryRefresh.onAuthorizedChat(
                { canRefreshDictionary(isCurrent) },
                {
                    // The swap is posted to the main thread and skipped if the chat changed. The
                    // old inline overlay is closed before being rebuilt with the new analyzer.
                    handler.post {
                        // Swap in the refreshed dictionary only while this chat is still current.
                        if (!isCurrent()) return@post
                        analyzer = SlangAnalyzer(AssetDictionaryRepository(this).entries())
                        inline.close()
                        inline = InlineTextOverlay(this, analyzer)
                    }
                }
            )

            // Schedules exactly one capture pass for the newly bound chat.
            if (!capture) handler.post { inspect(capture = true, approvedIdentity = authorizedIdentity) }
        }
        // Example: last attempt at uptime 10000, now 11900, so 1900 > 1800 and a scan is posted if
        // nothing is shown for the open chat.
        if (!capture) {
            if (authorizedIdentity is OpenChat && !inline.isVisible &&
                !overlay.isVisible && SystemClock.uptimeMillis() - lastInlineAttempt > 1_800
            ) handler.post(scan)
            return
        }

        val contextStart = SystemClock.elapsedRealtime()
        // Unreadable messages clear everything rather than leaving stale results on screen.
        val messageText = access.readMessages(authorizedIdentity) ?: return clear()
        val matches = ContextInterpreter.annotate(messageText, analyzer.find(messageText))
        // A visit is recorded only when there was text and the chat is still current after
        // reading.
        if (messageText.isNotBlank() && access.isCurrent(authorizedIdentity)) recordMeasuredVisit(
            authorizedIdentity.packageName,
            authorizedIdentity.windowId,
            (authorizedIdentity as? ChatIdentity)?.stableKey,
            SystemClock.elapsedRealtime() - contextStart,
            matches.size
        )
        if (authorizedIdentity is OpenChat) {
            // An open chat without a capture region is cleared; one with no matches simply hides
            // the results.
            val region = access.captureRegion(authorizedIdentity) ?: return clear()
            if (matches.isEmpty()) {
                inline.clear()
                overlay.hide()
                return
            }
            // The key includes the open chat's generation, so dismissals do not carry over to a
            // new generation of the same window.
            val memoryKey = "${authorizedIdentity.packageName}:${authorizedIdentity.windowId}:${authorizedIdentity.generation}"
            val language = settings.language; val mode = settings.explanationMode
            if (!memory.isDismissed(memoryKey, matches, language, mode) && !inline.isVisible) {
                val hide = { term: String -> memory.dismiss(memoryKey, matches, language, mode, term); inline.clear() }
                lastInlineAttempt = SystemClock.uptimeMillis()
                // The guard also compares the capture region, so any change to the region makes
                // pending taps and badges stale.
                val guard = {
                    !destroyed && lastIdentity == authorizedIdentity && currentFlags().allowsReading() &&
                        access.isCurrent(authorizedIdentity) && access.captureRegion(authorizedIdentity) == region
                }
                inline.show(
                    authorizedIdentity.windowId,
                    region.first,
                    region.second,
                    guard,
                    { frame ->
                        val match = frame.match
                        // A word tap shows a card for that match only; if the chat has gone stale
                        // in the meantime, everything is cleared.
                        if (guard()) {
                            if (access.isCurrent(authorizedIdentity)) overlay.show(listOf(match), settings.language, settings.explanationMode, { guard() && access.isCurrent(authorizedIdentity) }, hide, match.term) else clear()
                        } else clear()
                    },
                    {
                        // Fallback: shows a badge, and tapping it opens the card for every match.
                        if (guard()) overlay.badge(matches, guard) { if (guard()) overlay.show(matches, language, mode, guard, hide) }
                    }
                )
            }
            return
        }
        // Structured chats are shown through showMatches, which applies memory and the bubble
        // mode.
        showMatches(authorizedIdentity, matches)
    }

    /**
     * Switching to a different window resets shown state, and a non-capture call posts a scan.
     * Capture needs API 34 and no capture already in flight.
     */
    private fun inspectTestWindow(window: WindowTextAccess.Window, capture: Boolean) {
        if (lastTestWindow != window || lastIdentity != null) {
            if (lastIdentity is OpenChat) access.invalidateOpenChat()
            lastIdentity = null
            overlay.hide(); inline.clear(); memory.reset(); lastTestWindow = window
            if (!capture) handler.post(scan)
        }
        if (!capture || checkingTestWindow || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        reportWindowTest("checking_capture")
        val started = SystemClock.elapsedRealtime()
        // The in-flight flag is cleared on success, on failure and when the request throws
        // synchronously, so no path leaves it stuck.
        checkingTestWindow = true
        try {
            takeScreenshotOfWindow(window.id, mainExecutor, TestWindowScreenshotCallback(started, this, window))
        } catch (_: Exception) {
            checkingTestWindow = false
            reportWindowTest("capture_unavailable")
            overlay.hide()
        }
    }

    internal fun showTestWindow(window: WindowTextAccess.Window, capture: AccessibilityService.ScreenshotResult) {
        val analysisStarted = SystemClock.elapsedRealtime()
        if (window.packageName == "com.discord" && !discordComposerVisible(focusedAppRoot())) return clear()
        // A null read means the window changed while it was being read, so everything is cleared.
        val snapshot = windowText.read(window)
            ?: run { reportWindowTest("window_changed_during_read"); return clear() }
        val text = snapshot.text
        val matches = ContextInterpreter.annotate(text, analyzer.find(text))
        val analysisElapsed = SystemClock.elapsedRealtime() - analysisStarted
        WindowDiagnostics.add("window_text_analysis", analysisElapsed, matches.size)
        if (matches.isEmpty()) {
            // The status tells blank text apart from text with no dictionary match.
            reportWindowTest(if (text.isBlank()) "no_visible_text" else "no_dictionary_match")
            overlay.hide(); inline.clear(); memory.reset(); return
        }
        // The window must still be pinned and still be the one windowText reports.
        val guard = { !destroyed && lastTestWindow == window && windowText.current() == window }
        if (!guard()) return
        val key = "${window.packageName}:${window.id}:${window.generation}"
        val language = settings.language; val mode = settings.explanationMode
        if (memory.isDismissed(key, matches, language, mode)) return
        val hide = { term: String -> memory.dismiss(key, matches, language, mode, term); inline.clear() }
        val show = { requestedTerm: String? ->
            overlay.show(matches, language, mode, guard, hide, requestedTerm)
        }
        // Shows the card or a badge according to the automatic bubble setting, and marks it shown
        // only if the overlay actually attached.
        val showCard = {
            if (guard() && memory.shouldShow(key, matches, language, mode)) {
                val shown = if (settings.automaticBubble) show(null)
                else overlay.badge(matches, guard) { show(null) }
                reportWindowTest(if (shown) "overlay_shown" else "overlay_not_attached")
                if (shown) memory.markShown(key, matches, language, mode)
            }
        }
        // For this one package, touch bounds are precise and word taps show only cards anchored
        // below a message.
        val messengerBubbleRepair = window.packageName == "com.facebook.orca"
        // Only matches whose term contains a letter or digit count. Rows are sorted bottom-most
        // first, then leftmost: a line ending at 900 comes before one ending at 400.
        val rows = snapshot.lines.mapNotNull { line ->
            ContextInterpreter.annotate(line.text, analyzer.find(line.text))
                .filter { match -> match.term.any(Char::isLetterOrDigit) }
                .takeIf(List<SlangMatch>::isNotEmpty)
                ?.let { line to it }
        }.sortedWith(
            compareByDescending<Pair<WindowTextAccess.Line, List<SlangMatch>>> { it.first.bounds.bottom }
                .thenBy { it.first.bounds.left }
        )
        val discord = window.packageName == "com.discord"
        val discordGroups = if (discord) discordGroups(rows.map { (line, matches) ->
            MessageGroup(line.text, matches)
        }) else emptyList()
        // Maximum inline frames: 18 for the grouped package, 6 for the others.
        val inlineLimit = if (discord) 18 else 6
        // Maps a row's bounds to bounds narrowed to its characters; used for touch blockers.
        val inlineRows = mutableMapOf<Box, Box>()
        val rowCollisionObstacles = snapshot.lines.map { it.bounds } + snapshot.controls
        // Opens the card for the bottom-most row. With more than one group, the terms of all
        // groups are shown together.
        fun showAutomatically() {
            if (!settings.automaticBubble || !guard() || !memory.shouldShow(key, matches, language, mode)) return
            val (line, rowMatches) = rows.firstOrNull() ?: return
            val groupMatches = discordGroups.size > 1
            val shown = overlay.show(
                if (groupMatches) discordGroups.flatMap { it.terms } else rowMatches,
                language,
                mode,
                guard,
                hide,
                rowMatches.first().term,
                line.text,
                discordGroups.takeIf { groupMatches }.orEmpty()
            )
            if (shown) {
                memory.markShown(key, matches, language, mode)
                reportWindowTest("automatic_card_shown")
            }
        }
        // Opens the card for every match in the row that contains the tapped frame, or for the
        // tapped match alone when no row contains it.
        val inlineBadgeTap: (InlineFrame) -> Unit = { frame ->
            val row = rows.firstOrNull { it.first.bounds.contains(frame.bounds) }
            if (guard()) {
                val badgeMatches = row?.second ?: listOf(frame.match)
                if (overlay.show(badgeMatches, language, mode, guard, hide, frame.match.term, row?.first?.text)) {
                    memory.markShown(key, matches, language, mode)
                }
            }
        }
        val inlineWordTap: (InlineFrame) -> Unit = { frame ->
            val anchoredInWindow = messengerBubbleRepair || window.packageName == "com.whatsapp"
            val attached = when {
                anchoredInWindow -> {
                    // The card's bottom is clamped to the nearest control below the row. Example:
                    // snapshot bottom 2000 and a control at top 1800 under a row ending at 1700
                    // give a bottom of 1800.
                    val anchoredHit = rows.firstOrNull { it.first.bounds.contains(frame.bounds) }?.first?.let { line ->
                        // Keep the card above the nearest control below the message row.
                        val lowerObstacle = snapshot.controls
                            .filter { it.top >= line.bounds.bottom }
                            .minOfOrNull(Box::top)
                        val contentBottom = lowerObstacle?.let { reservedTop ->
                            min(snapshot.bounds.bottom, reservedTop)
                        } ?: snapshot.bounds.bottom
                        val bounds = snapshot.bounds.copy(bottom = contentBottom)
                        overlay.showBelowMessage(
                            frame.match, language, mode, line.bounds, bounds,
                            rowCollisionObstacles,
                            window.id, snapshot.bounds, guard
                        ) { hide(frame.match.term) }
                    } ?: false
                    // If no anchored card attaches, the other anchored package falls back to a
                    // normal card; the repair package shows nothing.
                    anchoredHit || (!messengerBubbleRepair && show(frame.match.term))
                }
                discord -> {
                    val row = rows.firstOrNull { it.first.bounds.contains(frame.bounds) }
                    overlay.show(row?.second ?: listOf(frame.match), language, mode, guard, hide, frame.match.term, row?.first?.text)
                }
                else -> show(frame.match.term)
            }
            WindowDiagnostics.add(if (attached) "word_card_shown" else "word_card_not_shown")
            if (attached) {
                // A visit is recorded only after a card attaches, with the window generation as
                // the chat key.
                recordMeasuredVisit(window.packageName, window.id, window.generation.toString(), analysisElapsed, matches.size)
                memory.markShown(key, matches, language, mode)
            }
        }
        // The inline return abandons the whole display when the guard fails. The size is checked
        // after each match to stop at inlineLimit.
        val frames = buildList<InlineFrame> {
            rows.forEach { (line, rowMatches) ->
                // Measure Snapchat and Telegram rows by their character bounds when every character has one.
                if (window.packageName in setOf("com.snapchat.android", "org.telegram.messenger") && line.text.length in 1..512) {
                    val runs = line.node.characterRuns(line.text, 0, line.text.length)
                    if (runs.size == line.text.length) {
                        inlineRows[line.bounds] = line.bounds.copy(
                            left = runs.minOf { it.bounds.left }, right = runs.maxOf { it.bounds.right }
                        )
                    }
                }
                rowMatches.forEach { match ->
                    if (!guard()) return
                    val runs = line.node.characterRuns(line.text, match.start, match.end)
                    addAll(InlineRecognition.frames(line.text, runs, listOf(match), line.bounds))
                    if (size == inlineLimit) return@buildList
                }
            }
        }
        // When outlines attach, a card that is still due is hidden first, then showAutomatically
        // may open one.
        if (frames.isNotEmpty() && inline.showOutlines(
                window.id, frames, allowed = guard, onOpen = inlineWordTap,
                invertWords = messengerBubbleRepair,
                lines = rowCollisionObstacles.map { inlineRows[it] ?: it }, onBadge = inlineBadgeTap
            )
        ) {
            if (memory.shouldShow(key, matches, language, mode)) overlay.hide()
            reportWindowTest("word_frames_visible")
            showAutomatically()
            return
        }
        // If outlines do not attach, the bottom-most row is shown with inline.show; with no rows,
        // the card or badge is shown directly.
        if (!inline.isVisible) {
            if (rows.isNotEmpty()) {
                val (line, rowMatches) = rows.first()
                inline.show(
                    window.id,
                    line.bounds,
                    snapshot.bounds,
                    guard,
                    inlineWordTap,
                    {
                        if (settings.automaticBubble) showAutomatically()
                        else showCard()
                    },
                    { showAutomatically() },
                    rowMatches.mapTo(mutableSetOf(), SlangMatch::term),
                    capture,
                    messengerBubbleRepair,
                    rowCollisionObstacles,
                    inlineBadgeTap
                )
            } else showCard()
        }
    }

    /**
     * Consecutive calls for the same package, window and key record once; clear resets
     * lastMeasuredVisit so the next visit counts.
     */
    private fun recordMeasuredVisit(packageName: String, windowId: Int, chatKey: String?, analysisMs: Long, matches: Int) {
        val visit = Triple(packageName, windowId, chatKey)
        if (visit == lastMeasuredVisit) return
        lastMeasuredVisit = visit
        WindowDiagnostics.add("chat_visit_analysis", analysisMs, matches)
        TestDiagnosticsReminder.completedVisit(this)
    }

    /**
     * A diagnostic is added when a duration is given or the status changed; the log line is
     * written only on a change.
     */
    internal fun reportWindowTest(status: String, elapsedMs: Long? = null) {
        if (elapsedMs != null || status != lastWindowTestStatus) WindowDiagnostics.add(status, elapsedMs)
        if (status == lastWindowTestStatus) return
        Log.i("YoWindowTest", status)
        lastWindowTestStatus = status
    }

    /**
     * fresh lets a delayed caller cancel itself; it is checked before anything is shown.
     */
    private fun showMatches(identity: ReadableChat, matches: List<SlangMatch>, hadText: Boolean = false, fresh: () -> Boolean = { true }) {
        if (destroyed || !fresh()) return
        if (!access.isCurrent(identity)) { clear(); return }
        if (identity is OpenChat) {
            val status = when {
                matches.isNotEmpty() -> "Dictionary match in open chat"
                hadText -> "Open chat has readable text but no dictionary match"
                else -> "Open chat recognized but no readable text exposed"
            }
            if (status != lastSnapchatStatus && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Log.i("SLGChatCheck", status); lastSnapchatStatus = status
            }
        }
        // An empty match list also resets memory, so matches that come back later count as new.
        if (matches.isEmpty()) { overlay.hide(); memory.reset(); return }

        // Structured chats use the stable contact key and open chats use the generation, so the
        // key survives or resets accordingly.
        val memoryKey = "${identity.packageName}:${identity.windowId}:${when (identity) {
            is ChatIdentity -> identity.stableKey
            is OpenChat -> identity.generation
        }}"
        val language = settings.language; val mode = settings.explanationMode
        if (!memory.shouldShow(memoryKey, matches, language, mode)) return
        val guard = { fresh() && access.isCurrent(identity) }
        val hide = { term: String -> memory.dismiss(memoryKey, matches, language, mode, term) }
        val preferred = memory.preferredTerm(memoryKey, matches)
        // In badge mode the card is marked shown only when the tap opens it; a stale tap clears
        // everything.
        val shown = if (settings.automaticBubble) overlay.show(matches, language, mode, guard, hide, preferred)
        else overlay.badge(matches, guard) {
            if (guard()) if (overlay.show(matches, language, mode, guard, hide, preferred)) memory.markShown(memoryKey, matches, language, mode) else Unit
            else clear()
        }
        if (shown) memory.markShown(memoryKey, matches, language, mode)
    }

    /**
     * Walks a pending binding: an unsupported package abandons it, and a package not in the
     * foreground just hides the action.
     */
    private fun inspectBinding(target: String) {
        if (adapters.forPackage(target) == null) { settings.pendingPackage = null; clear(); return }
        if (access.foregroundPackage() != target) { overlay.hide(); calibrationState = null; return }
        val options = access.bindingOptions(target)
        val identity = options.singleOrNull()
        val state = "$target:${identity?.windowId}:${identity?.stableKey}"
        if (state == calibrationState && overlay.isVisible) return
        val guard = {
            currentFlags().allowsBinding() && access.foregroundPackage() == target && settings.pendingPackage == target &&
                access.bindingOptions(target).singleOrNull() == identity
        }
        // With exactly one binding option the action calibrates that chat; otherwise it ends the
        // binding and explains why in a dialog.
        val shown = if (identity != null) overlay.action("Seo praegu avatud vestlus", guard) { calibrate(identity) }
        else overlay.action("Vestlust ei saa siduda", guard) {
            settings.pendingPackage = null; overlay.hide()
            showDialog(AlertDialog.Builder(this).setTitle("Vestlust ei saanud siduda").setMessage("Usaldatud päis, püsiv kontaktivõti, sõnumikonteiner ja üks sisestusväli peavad olema nähtavad. Luba ei salvestatud.").setPositiveButton("Sulge", null).create(), null)
        }
        if (shown) calibrationState = state
    }

    /**
     * Everything is checked again because the action may be tapped after the chat changed.
     */
    private fun calibrate(expected: ChatIdentity) {
        overlay.hide()
        if (settings.pendingPackage != expected.packageName || access.bindingOptions(expected.packageName).singleOrNull() != expected) {
            settings.pendingPackage = null; clear(); return
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Vali vestluspartneri täpne nimi")
            .setItems(arrayOf(expected.title)) { _, _ ->
                val current = access.bindingOptions(expected.packageName).singleOrNull()
                if (current == expected && settings.pendingPackage == expected.packageName && currentFlags().allowsBinding()) {
                    val existing = settings.rule(expected.packageName)
                    // Contacts are merged only when the profile is unchanged. Example: existing
                    // {a}, same profile, new b gives {a, b}; a different profile gives {b} alone.
                    val contacts = (if (existing.profile == expected.profile) existing.selectedContacts else emptyMap()) + (expected.stableKey to expected.title)
                    settings.save(AppRule(expected.packageName, ChatMode.SELECTED, expected.profile, contacts.values.toSet(), contacts))
                    settings.enabled = true
                }
                // Whether or not the rule was saved, the pending binding ends and a scan runs 250
                // ms later.
                settings.pendingPackage = null; dialogIdentity = null; calibrationState = null; handler.postDelayed(scan, 250)
            }
            .setNegativeButton("Katkesta") { _, _ -> settings.pendingPackage = null; calibrationState = null }
            .create()
        showDialog(dialog, expected)
    }

    /**
     * The dialog is not shown if binding is no longer allowed or the chat is no longer the single
     * option.
     */
    private fun showDialog(dialog: AlertDialog, identity: ChatIdentity?) {
        if (!currentFlags().allowsBinding() || identity != null && access.bindingOptions(identity.packageName).singleOrNull() != identity) return
        this.dialog?.dismiss(); this.dialog = dialog; dialogIdentity = identity
        // Shown as an accessibility overlay that does not take focus, so the chat app stays
        // focused and the focus-change handling does not clear it.
        dialog.window?.setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY)
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        // Only the dialog still stored clears the fields, so dismissing a replaced dialog leaves
        // its successor intact.
        dialog.setOnDismissListener { if (this.dialog === dialog) { this.dialog = null; dialogIdentity = null } }
        dialog.show()
    }

    internal val scan = Runnable { inspect(true) }
    /**
     * Polls every 350 ms until destroyed, catching changes that send no events.
     */
    private val watch = object : Runnable {
        override fun run() {
            if (destroyed) return
            inspect(false); handler.postDelayed(this, 350)
        }
    }

    override fun onInterrupt() { if (::overlay.isInitialized) clear() }

    /**
     * destroyed is set first so callbacks already running stop at their guards. Then every posted
     * callback is removed and the dictionary executor is stopped.
     */
    override fun onDestroy() {
        destroyed = true; handler.removeCallbacksAndMessages(null); dictionaryExecutor.shutdownNow()
        if (::settings.isInitialized) settings.stopObservingReadingPermission()
        if (::overlay.isInitialized) clear()
        if (::inline.isInitialized) inline.close()
        super.onDestroy()
    }

}
