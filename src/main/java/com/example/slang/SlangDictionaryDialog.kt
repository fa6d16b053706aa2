/*
 * Shows slang entries in a dialog as an alphabetized list that a search field filters as the user
 * types. Tapping a term closes the list and opens a detail dialog, whose back button rebuilds the
 * list with the same query. The filtered list in visible and the adapter rows are always replaced
 * together, so a list position maps to its entry.
 */
package com.example.slang

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.math.min

fun showSlangDictionary(context: Context, entries: List<SlangEntry>, initialQuery: String = "") {
    // The sort ignores case, so "Abi" comes before "aeg", and filtered rows keep this order.
    val sorted = entries.sortedWith { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.term, b.term) }
    var visible = sorted
    // This is focusable in touch mode so it can take the focus requested after show, instead of
    // the search field.
    val content = SlgTheme.column(context, 12).apply { isFocusableInTouchMode = true }
    val searchInput = EditText(context).apply {
        hint = context.getString(R.string.dictionary_search_hint)
        contentDescription = hint
        setSingleLine()
        setText(initialQuery)
    }
    val emptyMessage: TextView = SlgTheme.text(context, context.getString(R.string.dictionary_no_matches))
    val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
    // The list is at most 340 dp and half the screen height, so on a 1000 px tall screen it is
    // capped at 500 px.
    val listHeight = min(SlgTheme.dp(context, 340), context.resources.displayMetrics.heightPixels / 2)
    val listView = ListView(context).apply { this.adapter = adapter }
    content.addView(searchInput)
    content.addView(emptyMessage)
    content.addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight))
    // Matches the query against the term, Estonian meanings and English meanings
    fun filterEntries(raw: String) {
        val query = raw.trim()
        // A blank or whitespace-only query shows all entries.
        val next = if (query.isEmpty()) sorted
        else sorted.filter {
            it.term.contains(query, ignoreCase = true) ||
                it.meanings.any { meaning -> meaning.contains(query, ignoreCase = true) } ||
                it.english.any { meaning -> meaning.contains(query, ignoreCase = true) }
        }
        // visible must change with the adapter so that click positions index the same list.
        visible = next
        adapter.clear(); adapter.addAll(next.map(SlangEntry::term))
        emptyMessage.visibility = if (next.isEmpty()) View.VISIBLE else View.GONE
    }
    // This runs once so the list matches initialQuery before any typing.
    filterEntries(initialQuery)
    searchInput.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) { filterEntries(s?.toString().orEmpty()) }
    })
    val dialog = AlertDialog.Builder(context)
        .setTitle(R.string.ui_slang_dictionary)
        .setView(content)
        .setNegativeButton(R.string.ui_close, null)
        .create()
    listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        val entry = visible.getOrNull(position) ?: return@OnItemClickListener
        val meaningText = buildList {
            // A language block is skipped when it has no meanings, and blocks are separated by a
            // blank line.
            if (entry.meanings.isNotEmpty()) add("Eesti\n" + entry.meanings.joinToString("\n"))
            if (entry.english.isNotEmpty()) add("English\n" + entry.english.joinToString("\n"))
        }.joinToString("\n\n")
        // The query is saved before dismissing so that reopening the list restores the same
        // search.
        val currentQuery = searchInput.text.toString()
        dialog.dismiss()
        AlertDialog.Builder(context)
            .setTitle(entry.term)
            .setMessage(meaningText)
            .setPositiveButton(R.string.ui_back_dictionary) { _, _ -> showSlangDictionary(context, entries, currentQuery) }
            .setNegativeButton(R.string.ui_close, null)
            .show()
    }
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    dialog.show()
    content.requestFocus()
}
