/*
 * Adds a reply helper to the settings screen. A switch stored in the yo_reply preferences shows or
 * hides a button that opens a dialog. In the dialog, typed text goes to ReplyPhrases.suggest and
 * the rewrite is shown. Only a real rewrite enables copying it to the clipboard.
 */
package com.example.slang

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context.MODE_PRIVATE
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

fun ServiceSettingsActivity.addReplyControls(box: LinearLayout) {
    val prefs = getSharedPreferences("yo_reply", MODE_PRIVATE)
    val open = SlgTheme.button(this, getString(R.string.reply_write))

    val enabled = Switch(this).apply {
        text = getString(R.string.reply_enable)
        isChecked = prefs.getBoolean("enabled", false)
    }
    // The starting visibility must match the stored switch state, because the listener fires only
    // on later changes.
    open.visibility = if (enabled.isChecked) View.VISIBLE else View.GONE
    enabled.setOnCheckedChangeListener { _, value ->
        prefs.edit().putBoolean("enabled", value).apply()
        open.visibility = if (value) View.VISIBLE else View.GONE
    }
    box.addView(enabled)

    box.addView(open)
    open.setOnClickListener {
        val body = SlgTheme.column(this, 16)
        val query = EditText(this).apply {
            hint = getString(R.string.reply_example)
            maxLines = 4
            filters = arrayOf(InputFilter.LengthFilter(1500))
        }
        val result = SlgTheme.text(this, "", 18f)
        val suggest = SlgTheme.button(this, getString(R.string.reply_suggest), primary = true)
        val copy = SlgTheme.button(this, getString(R.string.reply_copy)).apply { isEnabled = false }
        query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            // Any edit clears the old suggestion and disables copy, so copy never offers text for
            // input that has since changed.
            override fun afterTextChanged(s: Editable) {
                result.text = ""
                copy.isEnabled = false
            }
        })
        suggest.setOnClickListener {
            val value = ReplyPhrases.suggest(query.text.toString())
            // suggest returns null when no rule changed the text, so an input like "hello" shows
            // the none message and leaves copy off.
            result.text = value ?: getString(R.string.reply_none)
            copy.isEnabled = value != null
        }
        copy.setOnClickListener {
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("Yo", result.text))
            Toast.makeText(this, getString(R.string.reply_done), Toast.LENGTH_SHORT).show()
        }
        body.addView(query)
        body.addView(suggest)
        body.addView(result)
        body.addView(copy)
        // The body is wrapped in a ScrollView so the dialog can still scroll when the field and
        // the result grow taller than the screen.
        AlertDialog.Builder(this).setTitle(R.string.reply_write).setView(ScrollView(this).apply {
            addView(body)
        }).setNegativeButton(android.R.string.cancel, null).show()
    }
}
