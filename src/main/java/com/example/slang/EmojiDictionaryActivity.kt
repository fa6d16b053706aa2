/*
 * Shows a searchable emoji list with Estonian and English names, read from a bundled JSON asset.
 * onCreate parses every entry once and builds the layout in code. A text watcher then filters that
 * full list on each edit, hands the result to a BaseAdapter and updates the count line. The
 * adapter reuses row views and rewrites both text children for each position.
 */
package com.example.slang

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import org.json.JSONObject

class EmojiDictionaryActivity : InterfaceLanguageActivity() {
    private data class Entry(val emoji: String, val et: String, val en: String) {
        // Drops text/emoji variation selectors so both presentations match.
        val normalizedEmoji: String get() = emoji.filter { it != '\ufe0e' && it != '\ufe0f' }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // use closes the reader even if parsing throws, and only the entries array is kept.
        val array = assets.open("emoji_cldr.json").bufferedReader().use {
            JSONObject(it.readText()).getJSONArray("entries")
        }
        val entries = List(array.length()) { index ->
            val item = array.getJSONObject(index); val names = item.getJSONObject("names")
            // optString returns a default instead of throwing when a language name is absent.
            Entry(item.getString("emoji"), names.optString("et"), names.optString("en"))
        }
        val root = SlgTheme.column(this, 16)
        // Makes the root focusable in touch mode so the requestFocus call below can take initial
        // focus away from the search field.
        root.isFocusableInTouchMode = true
        root.addView(SlgTheme.button(this, getString(R.string.ui_back)).apply { setOnClickListener { finish() } })
        root.addView(SlgTheme.text(this, getString(R.string.ui_emoji_dictionary), 24f, bold = true))
        root.addView(SlgTheme.text(this, getString(R.string.ui_unicode_names), colorRes = R.color.slg_muted))
        val query = EditText(this).apply {
            hint = getString(R.string.ui_emoji_search); setSingleLine()
            // The query text is not restored after recreation, matching the list, which always
            // starts unfiltered.
            isSaveEnabled = false
        }
        root.addView(query)
        val count = SlgTheme.text(this, getString(R.string.ui_emoji_count, entries.size))
        root.addView(count)

        val adapter = EmojiAdapter(entries)
        val list = ListView(this).apply {
            this.adapter = adapter
            dividerHeight = SlgTheme.dp(this@EmojiDictionaryActivity, 1)
            divider = ColorDrawable(SlgTheme.color(context, R.color.slg_line))
        }
        // Width match_parent with zero height and weight 1, so the list fills the space left below
        // the header views.
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root); SlgTheme.installWindow(this, root); root.requestFocus()
        query.doAfterTextChanged {
            val rawQuery = it?.toString().orEmpty().trim()
            // Variation selectors are stripped from the emoji needle to match normalizedEmoji, so
            // a heart typed with U+FE0F equals a stored bare heart, while name matching still uses
            // rawQuery.
            val needle = rawQuery.filterNot { character -> character == '\ufe0e' || character == '\ufe0f' }
            // An empty query shows every entry; otherwise a row matches by exact emoji or by a
            // case-insensitive substring of either name.
            adapter.entries = if (rawQuery.isEmpty()) entries else entries.filter { entry ->
                entry.normalizedEmoji == needle || entry.et.contains(rawQuery, true) || entry.en.contains(rawQuery, true)
            }
            adapter.notifyDataSetChanged()
            count.text = if (adapter.count == 0) getString(R.string.ui_no_results) else getString(R.string.ui_emoji_count, adapter.count)
        }
    }

    /**
     * The watcher replaces entries wholesale, so every assignment must be followed by
     * notifyDataSetChanged.
     */
    private inner class EmojiAdapter(var entries: List<Entry>) : BaseAdapter() {
        override fun getCount() = entries.size
        override fun getItem(position: Int) = entries[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when one is given, otherwise builds a column whose two
            // TextView children are read by index 0 and 1 below.
            val container = convertView as? LinearLayout ?: SlgTheme.column(this@EmojiDictionaryActivity, 8).apply {
                addView(SlgTheme.text(context, "", 18f, bold = true))
                addView(SlgTheme.text(context, "", colorRes = R.color.slg_muted))
            }
            val entry = getItem(position)
            (container.getChildAt(0) as TextView).text = "${entry.emoji}  ${entry.et}"
            (container.getChildAt(1) as TextView).text = entry.en
            return container
        }
    }
}
