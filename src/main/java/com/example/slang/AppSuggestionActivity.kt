/*
 * Builds a form for suggesting a messaging app. A search box filters the launcher apps installed
 * on the device, a region box is optional, and a share button sends a plain-text suggestion
 * through the system chooser. The text watcher on the search box drives the screen: on every edit
 * it rebuilds the match list, enables sharing only for non-blank input, and shows a store-search
 * button when nothing installed matches. Picking a match writes its label back into the search
 * box, which runs the watcher again.
 */
package com.example.slang

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Toast

class AppSuggestionActivity : InterfaceLanguageActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val content = SlgTheme.column(this, 16)
        // Letting the column take focus in touch mode means the requestFocus call at the end of
        // onCreate lands on the column rather than on the search box.
        content.isFocusableInTouchMode = true
        val back = SlgTheme.button(this, getString(R.string.ui_back))
        back.setOnClickListener { finish() }
        content.addView(back)
        content.addView(
            SlgTheme.text(this, getString(R.string.ui_add_app_plain), 24f, bold = true),
            SlgTheme.margin(this, 12),
        )

        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // The list is built once per screen and filtered on every keystroke. Each package appears
        // once, this app is excluded, and labels are sorted case-insensitively. If a package has
        // two launcher activities, only the first is kept.
        val installedApps = packageManager
            .queryIntentActivities(launcherIntent, 0)
            .filterNot { it.activityInfo.packageName == packageName }
            .distinctBy { it.activityInfo.packageName }
            .map { it to it.loadLabel(packageManager).toString() }
            .sortedBy { (_, label) -> label.lowercase() }

        val appName = EditText(this).apply {
            hint = getString(R.string.ui_search_installed_apps)
            isSingleLine = true
            filters = arrayOf(InputFilter.LengthFilter(80))
        }
        val country = EditText(this).apply {
            hint = getString(R.string.ui_region_optional)
            isSingleLine = true
            filters = arrayOf(InputFilter.LengthFilter(60))
        }
        content.addView(appName, SlgTheme.margin(this, 8))
        val matches = SlgTheme.column(this)
        content.addView(matches, SlgTheme.margin(this, 5))
        val searchPlay = SlgTheme.button(this, getString(R.string.ui_search_play)).apply {
            visibility = View.GONE
            // Blank input is ignored. Otherwise a store search link is built with the trimmed
            // query and the apps category as encoded query parameters.
            setOnClickListener {
                val query = appName.text.toString().trim()
                if (query.isEmpty()) return@setOnClickListener
                val uri = Uri.parse("https://play.google.com/store/search")
                    .buildUpon()
                    .appendQueryParameter("q", query)
                    .appendQueryParameter("c", "apps")
                    .build()
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this@AppSuggestionActivity, getString(R.string.ui_google_play_failed), Toast.LENGTH_SHORT).show()
                }
            }
        }
        content.addView(searchPlay, SlgTheme.margin(this, 5))
        content.addView(country, SlgTheme.margin(this, 8))
        content.addView(SlgTheme.text(this, getString(R.string.ui_choose_coordinator)), SlgTheme.margin(this, 10))
        val share = SlgTheme.button(this, getString(R.string.ui_share_suggestion), primary = true)
        // The button stays disabled until the watcher sees a non-blank query. The click handler
        // still rechecks emptiness itself.
        share.isEnabled = false
        share.setOnClickListener {
            val app = appName.text.toString().trim()
            if (app.isEmpty()) {
                return@setOnClickListener
            }
            val region = country.text.toString().trim()
            // The body is fixed text rather than a string resource, so it does not follow the
            // interface language. The region line is added only when the region is non-blank.
            val body = buildString {
                appendLine("Yo SLG · suhtlusäpi soovitus")
                append("Äpp: $app")
                if (region.isNotEmpty()) append("\nRiik või piirkond: $region")
            }
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, body)
            }
            // The chooser asks the user to pick the target app on every share.
            startActivity(Intent.createChooser(send, getString(R.string.ui_share_coordinator)))
        }
        appName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString().orEmpty().trim()
                // Old rows are cleared and the store button is hidden before each rebuild, so no
                // results from an earlier query remain.
                matches.removeAllViews()
                share.isEnabled = query.isNotEmpty()
                searchPlay.visibility = View.GONE
                if (query.isEmpty()) return
                // Matching is a case-insensitive substring test on labels. For example, "gram"
                // matches both "Telegram" and "Instagram".
                val results = installedApps.filter { (_, label) -> label.contains(query, true) }
                // When nothing matches, a muted hint and the store-search button are shown. The
                // loop below then adds no rows.
                if (results.isEmpty()) {
                    matches.addView(
                        SlgTheme.text(
                            this@AppSuggestionActivity,
                            getString(R.string.ui_no_installed_match),
                            colorRes = R.color.slg_muted,
                        ),
                    )
                    searchPlay.visibility = View.VISIBLE
                }
                // At most six rows are shown, taken in the alphabetical order of the sorted list.
                results.take(6).forEach { (app, label) ->
                    val row = SlgTheme.button(this@AppSuggestionActivity, label).apply {
                        icon = app.loadIcon(packageManager)
                        iconSize = SlgTheme.dp(context, 22)
                        setOnClickListener {
                            // setText runs the watcher again, which rebuilds the list using the
                            // exact label as the query. The removeAllViews call afterwards clears
                            // those rows, so the list closes after a pick.
                            appName.setText(label)
                            // This moves the cursor to the end of the inserted label.
                            appName.setSelection(appName.length())
                            matches.removeAllViews()
                        }
                    }
                    matches.addView(row, SlgTheme.margin(this@AppSuggestionActivity, 4))
                }
            }
        })
        content.addView(share, SlgTheme.margin(this, 12))

        val scroll = ScrollView(this).apply { addView(content) }
        setContentView(scroll)
        SlgTheme.installWindow(this, scroll)
        content.requestFocus()
    }
}
