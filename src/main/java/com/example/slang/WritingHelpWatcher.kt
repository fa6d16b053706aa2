/*
 * Calls refreshWritingHelp after every edit of the draft; the other callbacks do nothing. The
 * suggestion arrives as a Ref.ObjectRef, a mutable holder, so a value stored there is seen by
 * everyone holding the same ref.
 */
package com.example.slang

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

internal class WritingHelpWatcher(
    private val suggestion: Ref.ObjectRef<String?>,
    private val draft: EditText,
    private val activity: ServiceSettingsActivity,
    private val preview: TextView,
    private val apply: MaterialButton,
) : TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(edit: Editable?) =
        activity.refreshWritingHelp(draft, preview, apply) { suggestion.element = it }
}
