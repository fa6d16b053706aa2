/*
 * Finds slang terms in a chat window's pixels and draws tappable overlays on top of them. show
 * takes a window screenshot or uses a supplied one, crops the message region, runs ML Kit text
 * recognition on it, turns each recognised line into frames through the analyzer and
 * InlineRecognition, shifts those frames to screen coordinates and hands them to showOutlines.
 * showOutlines mounts one SurfaceControlViewHost overlay per word, attached to the target window,
 * plus at most one side badge per message bubble as a window-manager overlay. Every mounted view
 * is recorded in attached with its own removal action, and outlines remembers the frames last
 * drawn. Screenshot and recognition callbacks all run on service.mainExecutor; busy, closed and
 * the generation guard keep one capture in flight and drop late results.
 */
package com.example.slang

import android.accessibilityservice.AccessibilityService
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.SystemClock
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.SurfaceControl
import android.view.SurfaceControlViewHost
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.TextView
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

internal class InlineTextOverlay(
    private val service: AccessibilityService,
    private val analyzer: SlangAnalyzer
) {
    /**
     * One recognizer is kept for the object's lifetime and released only by close.
     */
    private val recognizer: TextRecognizer = TextRecognition.getClient(
        TextRecognizerOptions.DEFAULT_OPTIONS
    )
    /**
     * Every overlay currently mounted, each paired with the action that tears it down. The first
     * entry doubles as the probe view for watchReadingPermission.
     */
    private val attached = mutableListOf<Attached>()
    /**
     * Shared by show and clear: clear calls invalidate on it, and each show builds its valid()
     * check from it together with closed and allowed.
     */
    private val generation = MessageRefreshGeneration()
    /**
     * Set from the moment a capture starts until a screenshot failure, an early exit or
     * recognition completes. show ignores calls while it is set.
     */
    private var busy = false
    private var closed = false
    /**
     * Sorted frames from the last successful showOutlines call. A new request is compared against
     * it to skip redrawing and to decide which words are fresh.
     */
    private var outlines = emptyList<InlineFrame>()

    /**
     * True only if a mounted overlay is actually shown, not merely present in attached.
     */
    val isVisible get() = attached.any { it.view.isShown }
    fun clear() {
        // Invalidates first, so a recognition result still in flight is dropped instead of
        // redrawing what is about to be removed.
        generation.invalidate()
        removeOutlines()
    }

    private fun removeOutlines() {
        // Each removal runs inside runCatching, so one failing teardown does not leave the rest
        // mounted.
        attached.forEach { runCatching { it.remove() } }
        attached.clear()
        outlines = emptyList()
    }

    fun close() {
        // Set before clearing, so any callback that checks valid() afterwards sees the overlay as
        // closed.
        closed = true
        clear()
        recognizer.close()
    }

    /**
     * Captures the window, recognises text inside region and draws outlines for slang matches.
     * region and window are in screen pixels, and region must lie inside window. After the initial
     * guard, onUnavailable is the fallback signal for every failure, while onLocated fires only
     * when outlines were mounted. When outlineTerms is given, only frames for those terms are kept
     * and no permission watcher is started.
     */
    fun show(
        windowId: Int,
        region: Box,
        window: Box,
        allowed: () -> Boolean,
        onOpen: (InlineFrame) -> Unit,
        onUnavailable: () -> Unit,
        onLocated: () -> Unit = {},
        outlineTerms: Set<String>? = null,
        capture: AccessibilityService.ScreenshotResult? = null,
        invertWords: Boolean = false,
        lines: List<Box> = emptyList(),
        onBadge: ((InlineFrame) -> Unit)? = null
    ) {
        // Returns silently, without calling onUnavailable, when closed, when a capture is in
        // progress, when outlines are already showing or when the caller disallows it.
        if (closed || busy || isVisible || !allowed()) return
        // Window screenshots and window-attached accessibility overlays need API 34, so older
        // devices go straight to the fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            onUnavailable()
            return
        }
        busy = true
        // valid is rechecked after each asynchronous step, so a result that arrives after clear,
        // close or a change in allowed() is discarded.
        val valid = generation.guard { !closed && allowed() }
        // Stays false if building the callback or requesting the screenshot throws, which triggers
        // the fallback at the end.
        var started = false
        try {
            val callback = object : AccessibilityService.TakeScreenshotCallback {
                override fun onFailure(errorCode: Int) {
                    busy = false
                    // Only error codes accepted by permitsScreenshotTextFallback lead to
                    // onUnavailable; any other error just releases busy.
                    if (valid() && permitsScreenshotTextFallback(errorCode)) {
                        onUnavailable()
                    }
                }
                override fun onSuccess(result: AccessibilityService.ScreenshotResult) {
                    var full: Bitmap? = null; var bitmap: Bitmap? = null
                    var copy: Bitmap? = null
                    // Crop not yet handed to OCR; recycled if processing fails before that.
                    var pending: Bitmap? = null
                    try {
                        if (!valid()) {
                            busy = false
                            return
                        }
                        full = Bitmap.wrapHardwareBuffer(
                            result.hardwareBuffer,
                            result.colorSpace
                        )
                        // The software ARGB_8888 copy is what gets cropped. Both full and copy are
                        // recycled in finally once the crop exists, unless the crop is copy itself.
                        copy = full?.copy(Bitmap.Config.ARGB_8888, false)
                        bitmap = copy
                        if (bitmap == null) {
                            busy = false
                            if (valid()) onUnavailable()
                            return
                        }
                        // The screenshot must match the window size exactly and region must fit
                        // inside window, or the crop offsets would not line up. Example: window
                        // (0,100)-(1080,2400) needs a 1080x2300 bitmap, and region
                        // (40,500)-(600,560) then crops at (40,400) with size 560x60.
                        if (bitmap.width != window.right - window.left
                            || bitmap.height != window.bottom - window.top
                            || !window.contains(region)
                        ) {
                            busy = false
                            if (valid()) onUnavailable()
                            return
                        }
                        val crop = Bitmap.createBitmap(
                            bitmap,
                            region.left - window.left,
                            region.top - window.top,
                            region.right - region.left,
                            region.bottom - region.top
                        )
                        // Holding the crop here means an exception before the hand-off lets
                        // finally recycle it.
                        pending = crop
                        if (!valid()) {
                            busy = false
                            pending = null
                            crop.recycle()
                            return
                        }
                        // Cleared before process so finally leaves the crop alone. The complete
                        // listener recycles it after recognition.
                        pending = null
                        // A region equal to the whole window makes createBitmap return copy itself,
                        // which finally must then leave alone too.
                        if (crop === copy) copy = null
                        val startedAt = SystemClock.elapsedRealtime()
                        recognizer.process(InputImage.fromBitmap(crop, 0))
                            .addOnSuccessListener(service.mainExecutor) { visual ->
                            WindowDiagnostics.add(
                                if (valid()) "ocr_ok" else "ocr_stale",
                                SystemClock.elapsedRealtime() - startedAt
                            )
                            // Timing is logged even for stale results, but stale results stop
                            // here.
                            if (!valid()) return@addOnSuccessListener
                            // Frames with identical bounds are collapsed, and only the first six
                            // are kept.
                            val frames = visual.textBlocks.flatMap(Text.TextBlock::getLines)
                                .flatMap { line ->
                                    val symbols = mutableListOf<InlineRun>()
                                    // cursor makes each element match the next occurrence in the
                                    // line, so repeated words get separate offsets. For the line
                                    // "no cap no", the elements match at 0, 3 and 7.
                                    var cursor = 0
                                    line.elements.forEach { element ->
                                        val found = line.text.indexOf(element.text, cursor)
                                        if (found < 0) return@forEach
                                        cursor = found + element.text.length
                                        // When symbol boxes exist, each symbol becomes its own run
                                        // with offsets relative to the line. For example, element
                                        // "cap" found at 3 gives symbol runs 3-4, 4-5 and 5-6.
                                        if (element.symbols.isNotEmpty()) {
                                            var symbolCursor = 0
                                            element.symbols.forEach { symbol ->
                                                val inner = element.text
                                                    .indexOf(symbol.text, symbolCursor)
                                                val symbolBox = symbol.boundingBox
                                                // A symbol that cannot be located in the element
                                                // text, or has no box, is skipped without advancing
                                                // symbolCursor.
                                                if (inner < 0 || symbolBox == null) return@forEach
                                                symbolCursor = inner + symbol.text.length
                                                symbols += InlineRun(
                                                    found + inner,
                                                    found + symbolCursor,
                                                    Box(
                                                        symbolBox.left,
                                                        symbolBox.top,
                                                        symbolBox.right,
                                                        symbolBox.bottom
                                                    )
                                                )
                                            }
                                        } else {
                                            // Without symbols, the whole element becomes one run;
                                            // elements with no box are dropped.
                                            val elementBox = element.boundingBox ?: return@forEach
                                            symbols += InlineRun(
                                                found,
                                                cursor,
                                                Box(
                                                    elementBox.left,
                                                    elementBox.top,
                                                    elementBox.right,
                                                    elementBox.bottom
                                                )
                                            )
                                        }
                                    }
                                    // The runs, the analyzer's annotated matches for the line and
                                    // the crop size are passed together, so the frame bounds
                                    // returned are in crop coordinates.
                                    InlineRecognition.frames(
                                        line.text,
                                        symbols,
                                        ContextInterpreter.annotate(
                                            line.text,
                                            analyzer.find(line.text)
                                        ),
                                        Box(0, 0, crop.width, crop.height)
                                    )
                                }.distinctBy(InlineFrame::bounds).take(6)
                            // outlineTerms narrows the result to the given terms; null keeps every
                            // frame.
                            val stableFrames = frames.filter { frame ->
                                outlineTerms == null || frame.match.term in outlineTerms
                            }
                            // Shifts crop coordinates back to screen coordinates by region's
                            // origin. A frame at (10,5)-(90,50) with region at (40,500) becomes
                            // (50,505)-(130,550).
                            val mapped = stableFrames.map { frame ->
                                val b = frame.bounds
                                frame.copy(
                                    bounds = Box(
                                        b.left + region.left,
                                        b.top + region.top,
                                        b.right + region.left,
                                        b.bottom + region.top
                                    )
                                )
                            }
                            // Line boxes of all recognised text, in crop coordinates, used only to
                            // narrow the row region below.
                            val textBounds = visual.textBlocks.flatMap { block ->
                                block.lines
                            }.mapNotNull { line -> line.boundingBox }
                            // Without caller-provided line boxes, the whole region is treated as
                            // one row.
                            val safeLines = lines.ifEmpty { listOf(region) }
                            val ocrLines = if (textBounds.isEmpty()) safeLines else {
                                val windowPackage = service.windows.find {
                                    it.id == windowId
                                }?.root?.packageName?.toString()
                                // For the two listed packages, the region is cut to the horizontal
                                // span of recognised text and replaces any line equal to region.
                                // Example: region.left 40 with text spanning 20..400 in the crop
                                // gives a row from x 60 to 440.
                                val mediaWithVisualFallback = windowPackage in setOf(
                                    "com.snapchat.android",
                                    "org.telegram.messenger"
                                )
                                if (mediaWithVisualFallback) {
                                    // Narrow the region horizontally to the recognised text.
                                    val left = region.left + textBounds.minOf { it.left }
                                    val right = region.left +
                                        textBounds.maxOf(Rect::right)
                                    val text = Box(left, region.top, right, region.bottom)
                                    lines.filter { it != region } + text
                                } else safeLines
                            }
                            // valid is passed as allowed, so showOutlines and the click handlers
                            // it installs stop acting once this capture is stale.
                            val shown = showOutlines(
                                windowId,
                                mapped,
                                valid,
                                onOpen,
                                invertWords,
                                ocrLines,
                                onBadge
                            )
                            if (shown) {
                                // Only unfiltered scans start the permission watcher.
                                if (outlineTerms == null) watchReadingPermission(valid)
                                if (valid()) onLocated()
                            } else if (valid()) {
                                // If nothing was mounted, for example because there was no match
                                // or the window lost focus, the result counts as unavailable.
                                onUnavailable()
                            }
                        }.addOnFailureListener(service.mainExecutor) {
                            WindowDiagnostics.add(
                                "ocr_failed",
                                SystemClock.elapsedRealtime() - startedAt
                            )
                            if (valid()) onUnavailable()
                        }.addOnCompleteListener(service.mainExecutor) {
                            // Runs after either listener, so the crop is freed and busy is
                            // released whatever the outcome.
                            crop.recycle()
                            busy = false
                        }; return
                    } catch (_: Exception) {
                        // Any exception before the OCR hand-off releases busy and reports the
                        // fallback; finally still recycles whatever was created.
                        busy = false
                        if (valid()) onUnavailable()
                    } finally {
                        pending?.recycle(); copy?.recycle(); full?.recycle()
                        // A caller-supplied capture keeps its hardware buffer open; the buffer is
                        // closed only for screenshots taken here.
                        if (capture == null) result.hardwareBuffer.close()
                    }
                }
            }; if (capture == null) {
            // The callback arrives on the main executor. With a supplied capture, the same callback
            // runs synchronously instead.
            service.takeScreenshotOfWindow(
                windowId, service.mainExecutor, callback
            )
        } else callback.onSuccess(capture)
            started = true
        } catch (_: Exception) {
        }; if (!started) {
            // Reached only when the request itself threw; busy is released so later calls are not
            // blocked.
            busy = false
            if (valid()) onUnavailable()
        }
    }

    /**
     * Mounts overlays for frames given in screen coordinates and returns whether anything is
     * attached. Frames are deduplicated by bounds, capped at 18 and ordered top to bottom, then
     * left to right, so the same frames arriving in another order still match outlines.
     */
    fun showOutlines(
        windowId: Int,
        frames: List<InlineFrame>,
        allowed: () -> Boolean,
        onOpen: (InlineFrame) -> Unit,
        invertWords: Boolean = false,
        lines: List<Box> = emptyList(),
        onBadge: ((InlineFrame) -> Unit)? = null
    ): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            closed || !allowed()) return false
        val ready = frames.distinctBy(InlineFrame::bounds).take(18)
            .sortedWith(compareBy({ it.bounds.top }, { it.bounds.left }))
        if (ready.isEmpty()) return false
        // If the same frames are still on screen, they are kept instead of rebuilt, which also
        // avoids replaying the scan animation.
        if (ready == outlines && isVisible) return true
        // Captured before removal so that frames shown last time can be told apart from new ones.
        val previous = outlines
        if (attached.isNotEmpty()) removeOutlines()
        if (!allowed()) return false
        // Exactly one focused window with this id is required; otherwise nothing is drawn.
        val target = service.windows.singleOrNull {
            it.id == windowId && it.isFocused
        } ?: return false
        val display = service.getSystemService(DisplayManager::class.java)
            .getDisplay(target.displayId) ?: return false
        // Screen bounds of the target window; overlay positions are relative to it.
        val windowBox = Rect().also(target::getBoundsInScreen)
        val pad = SlgTheme.dp(service, 2)
        // Pairs of message text bounds and the bubble area they belong to.
        val rows = mutableListOf<Pair<Rect, Rect>>()
        // Horizontal margin added on both sides of each caller line to form its bubble area.
        val mascotGap = SlgTheme.dp(service, 14)
        val root = target.root; val pack = root?.packageName?.toString()
        val whatsapp = pack == "com.whatsapp"
        val telegramWithVisibleOverlay = pack == "org.telegram.messenger"
        // For these packages, the word overlay holds only the scan effect view, without the text
        // layers, and is attached as transparent.
        val keepBitmapText = telegramWithVisibleOverlay ||
            pack == "com.instagram.android"
        // Depth-limited walk that records each message text node together with its nearest
        // enclosing main layout node. Layouts as wide as the window are skipped, and the walk does
        // not descend below a message text node.
        fun walk(node: AccessibilityNodeInfo, depth: Int, main: Rect?) {
            if (depth > 24) return; val id = node.viewIdResourceName
            val currentMain = if (id == "com.whatsapp:id/main_layout") {
                Rect().also(node::getBoundsInScreen)
            } else main
            if (id == "com.whatsapp:id/message_text" && currentMain != null &&
                currentMain.width() < windowBox.width()) {
                val text = Rect().also(node::getBoundsInScreen)
                if (!text.isEmpty && currentMain.contains(text)) rows += text to currentMain
                return
            }
            for (index in 0 until node.childCount) {
                node.getChild(index)?.let { walk(it, depth + 1, currentMain) }
            }
        }
        // Accessibility-derived rows are collected only for the package checked in whatsapp, and
        // they are searched before the caller's line rows.
        if (whatsapp && root != null) walk(root, 0, null)
        lines.forEach { line ->
            val text = Rect(line.left, line.top, line.right, line.bottom)
            // The bubble area is the line widened by mascotGap on each side. For that same
            // package, a line nearer the window's left edge also gets extra room on its right.
            val main = Rect(text).apply {
                inset(-mascotGap, 0)
                if (whatsapp && text.left - windowBox.left <
                        windowBox.right - text.right) {
                    right += SlgTheme.dp(service, 56)
                }
            }
            if (text.isEmpty || !main.contains(text)) return@forEach
            rows += text to main
        }
        // Bubbles that already carry a badge, so a bubble with several matched words still gets
        // only one.
        val badgedBubbles = mutableSetOf<Rect>()
        for (frame in ready) {
            if (!allowed()) break
            val source = frame.bounds
            // The first row whose text bounds contain the frame's centre supplies the bubble for
            // the badge.
            val row = rows.find {
                // Match the source-word centre.
                it.first.contains((source.left + source.right) / 2,
                    (source.top + source.bottom) / 2)
            }
            val descent = 0
            val width = source.right - source.left + pad * 2
            val height = source.bottom - source.top + pad * 2
            // Skips frames with zero or negative width or height.
            if (width <= pad * 2 || height <= pad * 2) continue
            val fresh = frame !in previous
            // Fresh words, and every word in keepBitmapText packages, get a WordScanEffect; the
            // animation starts only for fresh words.
            val motion = if (fresh || keepBitmapText) {
                WordScanEffect(service, keepBitmapText)
            } else null
            // The group is the accessible, clickable element, while its text layers are hidden
            // from accessibility.
            val group = FrameLayout(service).apply {
                contentDescription = "Slängi tähendus: ${frame.match.term}"
                importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES
                setOnClickListener {
                    if (allowed()) onOpen(frame)
                }
            }
            if (!keepBitmapText) {
                // Plain layer below and gold layer above; the gold layer is handed to the effect.
                group.addView(
                    wordLayer(pad, frame, height, width, false),
                    layerParams(width, height, descent)
                )
                val gold = wordLayer(pad, frame, height, width, true)
                group.addView(gold, layerParams(width, height, descent))
                motion?.setGoldLayer(gold)
            }
            motion?.let {
                group.addView(it, FrameLayout.LayoutParams(width, height).apply {
                    topMargin = descent
                })
            }
            if (!allowed()) break
            // Position relative to the window, moved out by pad and clamped at zero. Example: with
            // pad 4 and a word at screen x 200 in a window starting at 0, x is 196 and the overlay
            // is 8 px wider than the word.
            val x = (source.left - windowBox.left - pad).coerceAtLeast(0)
            val y = (source.top - windowBox.top - pad - descent).coerceAtLeast(0)
            val mounted = attach(
                display, keepBitmapText, windowId, group, width,
                height + descent, x, y
            )
            if (mounted && fresh) motion?.start()
            // One badge per bubble, beside it on the side with more room.
            if (mounted && row != null) {
                val bubble = row.second
                if (bubble.isEmpty || bubble in badgedBubbles) continue
                if (!allowed()) continue
                val sideGap = SlgTheme.dp(service, 4)
                val leftSpace = bubble.left - windowBox.left
                val rightSpace = windowBox.right - bubble.right
                // The badge goes to the side with more room, and ties go left. Example: a bubble
                // spanning 100..900 in a 1080-wide window leaves 100 px on the left and 180 px on
                // the right, so the badge sits at 900 plus sideGap.
                val rightSide = rightSpace > leftSpace
                val sideSpace = maxOf(leftSpace, rightSpace) - sideGap * 2
                val minBadge = SlgTheme.dp(service, if (telegramWithVisibleOverlay) 28 else 34)
                // If neither side has room for the minimum badge size, no badge is placed.
                if (sideSpace < minBadge) continue
                val maxIcon = SlgTheme.dp(service, 58)
                // Width is capped at 58dp, and height is capped by both the bubble height and
                // 28dp.
                val iconSize = minOf(sideSpace, maxIcon)
                val verticalIconSize = minOf(bubble.height(),
                    SlgTheme.dp(service, 28))
                val iconX = if (rightSide) bubble.right + sideGap else
                    bubble.left - sideGap - iconSize
                // The badge is skipped if its horizontal span overlaps any caller line that
                // vertically overlaps the bubble.
                if (lines.any {
                        it.bottom > bubble.top && it.top < bubble.bottom &&
                            it.left < iconX + iconSize && it.right > iconX
                    }) continue
                val icon = ScanLogo(service, fresh, true)
                icon.importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES
                icon.contentDescription = "Yo SLG – ava sõnumi tõlge"
                icon.setOnClickListener {
                    if (allowed()) (onBadge ?: onOpen)(frame)
                }
                // Badges are window-manager accessibility overlays placed in screen coordinates,
                // not attached to the target window like word overlays, and they do not take
                // focus.
                val wm = service.getSystemService(WindowManager::class.java)
                val params = WindowManager.LayoutParams(
                    iconSize, verticalIconSize, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
                ).apply {
                    gravity = Gravity.TOP or
                        Gravity.LEFT
                    this.x = iconX
                    this.y = bubble.centerY() -
                        verticalIconSize / 2
                }
                if (!allowed()) continue
                // The badge is recorded only when addView succeeds, and its removal is immediate.
                runCatching { wm.addView(icon, params) }
                    .onSuccess {
                        attached += Attached(icon) { wm.removeViewImmediate(icon) }
                        badgedBubbles += bubble
                    }
            }
        }
        // outlines is reset when nothing is mounted, so the next call rebuilds.
        outlines = if (attached.isEmpty()) emptyList() else ready
        return attached.isNotEmpty()
    }

    /**
     * Hosts view in a SurfaceControlViewHost and attaches its surface to the target window as an
     * accessibility overlay at (x, y) relative to that window. The Attached entry is added before
     * attaching, so the same removal path serves both clear and the failure handling here.
     */
    private fun attach(
        display: Display,
        transparent: Boolean,
        windowId: Int,
        view: View,
        width: Int,
        height: Int,
        x: Int,
        y: Int
    ): Boolean {
        val host = SurfaceControlViewHost(service, display, null as android.os.IBinder?)
        // Start faded when the source text is not kept, then fade in once attached.
        if (!transparent && ValueAnimator.areAnimatorsEnabled()) view.alpha = 0.35f
        try {
            host.setView(view, width, height)
            // Without a surface package there is nothing to attach, and only the host needs
            // releasing.
            val pack = host.surfacePackage ?: run {
                host.release(); return false
            }; val control = pack.surfaceControl
            attached += Attached(view) {
                try {
                    // Removal reparents the surface to null to take it off screen, then releases
                    // the package and host even if that step fails.
                    SurfaceControl.Transaction().use {
                        it.reparent(control, null).apply()
                    }
                } finally {
                    pack.release(); host.release()
                }
            }
            service.attachAccessibilityOverlayToWindow(windowId, control)
            SurfaceControl.Transaction().use {
                // Layer 1000 places the surface above sibling surfaces with lower layers.
                it.setPosition(control, x.toFloat(), y.toFloat()).setLayer(control, 1_000)
                    .setVisibility(control, true).apply()
            }
            view.animate().alpha(1f).setDuration(160).start()
            return true
        } catch (_: Exception) {
        }; if (attached.lastOrNull()?.view == view) {
            // If the failure came after the entry was added, its removal runs; otherwise only the
            // host was created and is released.
            val item = attached.removeAt(attached.lastIndex)
            runCatching(item.remove)
        } else host.release(); return false
    }

    /**
     * Builds one text layer showing the recognised source text; the non-gold layer has a white
     * inset background.
     */
    private fun wordLayer(
        pad: Int,
        frame: InlineFrame,
        height: Int,
        width: Int,
        gold: Boolean
    ) = TextView(service).apply {
        if (!gold) {
            background = InsetDrawable(
                GradientDrawable().apply {
                    setColor(Color.WHITE)
                    cornerRadius = 0f
                },
                pad / 2
            )
        }
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        text = frame.sourceText
        gravity = Gravity.CENTER
        includeFontPadding = false
        isSingleLine = true
        setTextColor(if (gold) 0xffffd361.toInt() else Color.BLACK)
        if (gold) setShadowLayer(1.6f, 0f, 0f, 0xff402000.toInt())
        // Size the text to the box height, shrinking it only to fit the width.
        val targetCap = (height - pad * 2) * 0.8f
        paint.textSize = targetCap
        val natural = paint.measureText(frame.sourceText)
        // Example: height 48 and pad 4 give 32 px. If the text measures 150 px against 100 px of
        // room, the factor is about 0.67 and the size about 21 px. Empty text measures 0 and keeps
        // the full size.
        val widthFit = if (natural > 0f) minOf(1f, (width - pad * 2) / natural) else 1f
        setTextSize(TypedValue.COMPLEX_UNIT_PX, targetCap * widthFit)
    }

    private fun layerParams(width: Int, height: Int, descent: Int) =
        FrameLayout.LayoutParams(width, height).apply { topMargin = descent }

    // Polls while the outlines are shown and clears them once reading is no longer allowed.
    private fun watchReadingPermission(allowed: () -> Boolean) {
        // Probes the first attached view; with no overlays there is nothing to watch.
        val probe = attached.firstOrNull() ?: return
        val view = probe.view
        val check = object : Runnable {
            override fun run() {
                // Stops once the outlines were replaced or removed, since the first attached view
                // then changes.
                if (attached.firstOrNull()?.view != view) return
                // Rechecks every 80 ms on the view's own handler; a false check clears everything.
                if (allowed()) view.postDelayed(this, 80) else clear()
            }
        }; view.postDelayed(check, 80)
    }

    /**
     * Pairs a mounted view with the action that removes it, whether SurfaceControl based or
     * window-manager based.
     */
    private data class Attached(val view: View, val remove: () -> Unit)
}
