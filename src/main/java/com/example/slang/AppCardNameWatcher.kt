/*
 * Re-renders the card's name list on each text change by passing the list, rule, activity, target
 * and current text to renderContactNames; it reacts in onTextChanged, so each edit renders once.
 */
package com.example.slang

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

internal class AppCardNameWatcher(
    private val list: LinearLayout,
    private val rule: AppRule,
    private val activity: ServiceSettingsActivity,
    private val target: String,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
        activity.renderContactNames(list, rule, target, s.toString())
    override fun afterTextChanged(s: Editable?) {}
}
