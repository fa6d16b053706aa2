/*
 * Drives EmojiInputService under Robolectric the way the system binds a keyboard. Each call to
 * focus points the one shared EditText at new text, input type and package. It then builds an
 * EditorInfo and InputConnection from that field, starts input on the service and returns the
 * keyboard window's decor view. Tests click views found by their shown text and then check what
 * ended up in the field. PickerShadow swaps InputMethodManager's picker for a counter. The @Before
 * step zeroes that counter and selects the Estonian interface so the label strings match.
 */
package com.example.slang

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.example.slang.ScreensKit.byText
import com.example.slang.ScreensKit.idle
import com.example.slang.ScreensKit.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager

/** The emoji keyboard in a text field, as the system binds it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EmojiInputServiceTest.PickerShadow::class])
class EmojiInputServiceTest {
    /** Records the system keyboard picker, which Robolectric does not show. */
    @Implements(InputMethodManager::class)
    class PickerShadow : ShadowInputMethodManager() {
        /**
         * Counts the call instead of showing anything; the count sits in the companion so the test
         * can read it without holding the shadow instance.
         */
        @Implementation fun showInputMethodPicker() { shown++ }
        companion object { var shown = 0 }
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private val ime = Robolectric.buildService(EmojiInputService::class.java).create().get()
    private val field = EditText(app)

    @Before fun language() {
        InterfaceLanguage.select(app, "et")
        // The count is a companion property, so it is zeroed before each test rather than relying
        // on a fresh object.
        PickerShadow.shown = 0
    }

    /** Focuses field (of package pkg and type) as the system would and returns the keyboard panel. */
    private fun focus(text: String, type: Int = InputType.TYPE_CLASS_TEXT, pkg: String = app.packageName): View {
        field.inputType = type
        field.setText(text)
        field.setSelection(text.length)
        val info = EditorInfo()
        val connection = field.onCreateInputConnection(info)
        // Set after onCreateInputConnection, so the package the service sees is the one passed in,
        // whatever the EditText may have filled in.
        info.packageName = pkg
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        ime.onStartInputView(info, false)
        // Runs posted UI work so the panel already reflects the new field when it is searched.
        idle()
        return ime.window.window!!.decorView
    }

    @Test fun emojiPreviewWithContextWarningThenInsertOrCancel() {
        val panel = focus("the funeral was today ")
        panel.byText("💀").performClick()
        // The meanings, and the one this sentence points to, before anything is inserted.
        val preview = panel.texts()
        assertTrue(preview.toString(), "suren naerust, nii naljakas\n\nsurm, matused; midagi sünget" in preview)
        assertTrue(preview.toString(), "Võimalik teine tähendus selles lauses\nsurm, matused; midagi sünget" in preview)
        // The emoji tap alone only previews; the field keeps its text until the insert button is
        // pressed.
        assertEquals("the funeral was today ", field.text.toString())
        panel.byText("Lisa emoji").performClick()
        assertEquals("the funeral was today 💀", field.text.toString())
        assertFalse("Lisa emoji" in panel.texts())

        // Cancel, and a cursor move, close the preview without inserting.
        panel.byText("🔥").performClick()
        panel.byText("Loobu").performClick()
        assertFalse("Lisa emoji" in panel.texts())
        panel.byText("🔥").performClick()
        // The cursor moves from 24, the end of the 22 characters plus the two-unit emoji, to 3;
        // the service must treat that as a cursor move and close the open preview.
        ime.onUpdateSelection(24, 24, 3, 3, -1, -1)
        assertFalse("Lisa emoji" in panel.texts())
        assertEquals("the funeral was today 💀", field.text.toString())

        // With previews and warnings off, a tap inserts at once.
        UserSettings(app).apply { emojiMeaningPreview = false; emojiContextWarnings = false }
        // Refocusing resets the field to "lol ", so the emoji must land right after it.
        focus("lol ").byText("😂").performClick()
        assertEquals("lol 😂", field.text.toString())
    }

    @Test fun unsupportedFieldsGetNoticeAndKeyboardSwitchWorks() {
        val notice = "Emoji valik on saadaval SLG ja Snapchati tavatekstiväljadel."
        // A short-message text field in this package shows the emoji grid rather than the notice.
        assertTrue(focus("", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE, "com.snapchat.android").texts().contains("💀"))
        for ((type, pkg) in listOf(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD to app.packageName,
            InputType.TYPE_CLASS_NUMBER to app.packageName,
            InputType.TYPE_CLASS_TEXT to "com.other.chat",
        )) {
            val panel = focus("", type, pkg)
            // The failure message prints every visible text.
            assertTrue(panel.texts().toString(), notice in panel.texts() && "💀" !in panel.texts())
            panel.byText("Vaheta klaviatuuri").performClick()
        }
        // Three unsupported pairs, one switch click each, so the picker must have been asked for
        // exactly three times.
        assertEquals(3, PickerShadow.shown)
    }
}
