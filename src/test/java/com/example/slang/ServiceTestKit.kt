/*
 * Shared setup for ServiceTest: starts AccessibilityTranslatorService as the system would (ML Kit's
 * init provider first, then onServiceConnected), shows chat screens built as node trees in one
 * focused application window, reads back the overlay windows the service adds, and drives the
 * paused main looper. WindowScreenshotShadow stands in for the platform's window screenshot, which
 * Robolectric always answers with an error.
 */
package com.example.slang

import android.accessibilityservice.AccessibilityService
import android.graphics.ColorSpace
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.HardwareBuffer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.TextView
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.time.Duration
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf

internal const val FIXTURE = "com.example.slang.fixture"
internal const val SNAPCHAT = "com.snapchat.android"

/** One chat screen: every node is kept, so the window can be set on each before it is shown. */
internal class Screen(val pkg: String) {
    val nodes = mutableListOf<AccessibilityNodeInfo>()
    lateinit var root: AccessibilityNodeInfo

    fun node(id: String?, text: String?, box: Rect, editable: Boolean = false, children: List<AccessibilityNodeInfo> = emptyList()) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = pkg; viewIdResourceName = id?.let { "$pkg:id/$it" }; this.text = text
            setBoundsInScreen(box); isVisibleToUser = true; isEditable = editable
            children.forEach { shadowOf(this).addChild(it) }
        }.also { nodes += it; root = it }
}

/** The fixture chat with Mari (contact key mari-7): header, message list and (unless told) composer. */
internal fun fixtureChat(vararg messages: String, withComposer: Boolean = true) = Screen(FIXTURE).apply {
    val texts = messages.mapIndexed { i, m -> node("message_text", m, Rect(40, 300 + i * 120, 1040, 400 + i * 120)) }
    val title = node("chat_title", "Mari", Rect(0, 0, 1080, 120))
    val key = node("contact_key", "mari-7", Rect(0, 120, 1080, 180))
    val list = node("message_list", null, Rect(0, 200, 1080, 2000), children = texts)
    val composer = node("composer", "", Rect(0, 2000, 1080, 2200), editable = true)
    node(null, null, Rect(0, 0, 1080, 2400), children = listOfNotNull(title, key, list, composer.takeIf { withComposer }))
}

internal class ServiceTestKit {
    val app = RuntimeEnvironment.getApplication()
    val settings = UserSettings(app)
    private var controller: ServiceController<AccessibilityTranslatorService>? = null
    val service get() = controller!!.get()

    /** Consent and the service switch, as the settings screen's consent card stores them. */
    fun consent() {
        settings.confirmLiveNotice(); settings.enabled = true
    }

    fun start(screen: Screen?): AccessibilityTranslatorService {
        // ML Kit's context outlives one test in the same sandbox: its provider runs once.
        if (runCatching { MlKitContext.getInstance() }.isFailure) {
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.example.slang.mlkitinitprovider")
        }
        controller = Robolectric.buildService(AccessibilityTranslatorService::class.java).create()
        show(screen)
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        return service
    }

    /** Shows screen as the single focused application window (id 42), or no window for null. */
    fun show(screen: Screen?) {
        val window = AccessibilityWindowInfo.obtain()
        shadowOf(window).apply { setType(AccessibilityWindowInfo.TYPE_APPLICATION); setFocused(true); setId(42) }
        screen?.let { s ->
            s.nodes.forEach { shadowOf(it).setAccessibilityWindowInfo(window) }
            shadowOf(window).setRoot(s.root)
        }
        shadowOf(controller!!.get()).setWindows(if (screen == null) emptyList() else listOf(window))
    }

    fun idle(ms: Long = 1_000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

    fun card(): View? = overlays().firstNotNullOfOrNull { it.findViewById(R.id.overlay_card) }

    /** The overlay view (or view inside one) whose text starts with prefix. */
    fun find(prefix: String): TextView? = overlays().flatMap(::texts).firstOrNull { it.text.startsWith(prefix) }

    fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun cardText(): String = card()?.let(::texts).orEmpty().joinToString(" | ") { it.text }

    fun stop() {
        controller?.destroy()
    }
}

/** Test-only shadow: a window screenshot succeeds, as on a device (its pixels are not read here). */
@Implements(AccessibilityService::class)
class WindowScreenshotShadow : ShadowAccessibilityService() {
    @Implementation
    protected fun takeScreenshotOfWindow(windowId: Int, executor: Executor, callback: AccessibilityService.TakeScreenshotCallback) {
        val buffer = HardwareBuffer.create(1080, 2400, PixelFormat.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE)
        executor.execute { callback.onSuccess(AccessibilityService.ScreenshotResult(buffer, ColorSpace.get(ColorSpace.Named.SRGB), 0)) }
    }
}
