/*
 * Runs an input method whose panel holds a keyboard-switch button and, for supported text fields,
 * a row of emoji built from the dictionary assets. Each panel build replaces the held picker. The
 * picker reads nearby text and commits emoji through callbacks that first check the focused
 * connection is still the one the panel was built for. Cursor moves and the end of input clear any
 * open preview.
 */
package com.example.slang

import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

class EmojiInputService : InputMethodService() {
    override fun onEvaluateFullscreenMode(): Boolean = false

    private val entries: List<SlangEntry> by lazy { AssetDictionaryRepository(this).entries() }
    private val settings: UserSettings by lazy { UserSettings(this) }

    override fun onCreateInputView(): View = inputPanel(currentInputEditorInfo)

    private var picker: EmojiPicker? = null

    /**
     * The panel is rebuilt on every start so the supports check and the captured connection match
     * the newly focused field.
     */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        setInputView(inputPanel(info))
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        picker?.clearPreview()
        picker = null
        super.onFinishInputView(finishingInput)
    }

    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // A cursor or selection move makes an open preview's context reading out of date, so it is
        // cleared; calls with unchanged positions keep it.
        if (oldSelStart != newSelStart || oldSelEnd != newSelEnd) picker?.clearPreview()
    }

    private fun inputPanel(info: EditorInfo?): View {
        // Reset first so the early returns below leave no picker tied to an earlier panel.
        picker = null
        val themedContext = ContextThemeWrapper(this, R.style.Theme_YouthSlangDictionary)
        val layout = SlgTheme.column(themedContext, 8).apply { setBackgroundColor(SlgTheme.color(themedContext, R.color.slg_surface)) }
        val switchKeyboard = SlgTheme.button(themedContext, "Vaheta klaviatuuri")
        switchKeyboard.setOnClickListener { getSystemService(InputMethodManager::class.java).showInputMethodPicker() }
        layout.addView(switchKeyboard)
        if (info == null || !supports(info)) {
            layout.addView(SlgTheme.text(themedContext, "Emoji valik on saadaval SLG ja Snapchati tavatekstiväljadel."))
            return layout
        }
        val inputConnection = currentInputConnection ?: return layout
        // The insert callback commits only while the same connection and a supported field are
        // still current. commitText with 1 leaves the cursor after the emoji, and a false return
        // shows a short failure toast.
        val gridPicker = EmojiPicker(
            themedContext,
            entries,
            settings,
            {
                // Surrounding text is read only while the same supported field is still focused and personalized learning is allowed.
                if (currentInputConnection !== inputConnection || !supports(currentInputEditorInfo) || info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0) {
                    "" to ""
                } else {
                    // Reads at most 90 characters on each side; a null read becomes an empty
                    // string, and any thrown exception yields an empty pair.
                    runCatching { inputConnection.getTextBeforeCursor(90, 0)?.toString().orEmpty() to inputConnection.getTextAfterCursor(90, 0)?.toString().orEmpty() }.getOrDefault("" to "")
                }
            }
        ) { emoji -> if (currentInputConnection === inputConnection && supports(currentInputEditorInfo) && !inputConnection.commitText(emoji, 1)) Toast.makeText(this, "Emoji lisamine ei õnnestunud.", Toast.LENGTH_SHORT).show() }
        picker = gridPicker
        val scroll = ScrollView(themedContext).apply { addView(gridPicker) }
        layout.addView(scroll)
        return layout
    }

    private fun supports(info: EditorInfo?): Boolean {
        val editor = info ?: return false
        // Only this app's own fields and one fixed other package pass; any other editor gets the
        // notice text instead of emoji.
        val trustedPackage = editor.packageName == packageName || editor.packageName == "com.snapchat.android"
        if (!trustedPackage) return false
        if (editor.inputType and InputType.TYPE_MASK_CLASS != InputType.TYPE_CLASS_TEXT) return false
        // Only these variations qualify. For example, TYPE_CLASS_TEXT with
        // TYPE_TEXT_VARIATION_PASSWORD passes the class test but falls to false here, as do email
        // and URI fields.
        return when (editor.inputType and InputType.TYPE_MASK_VARIATION) {
            InputType.TYPE_TEXT_VARIATION_NORMAL, InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE, InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE, InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT -> true
            else -> false
        }
    }
}
