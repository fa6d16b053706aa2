/*
 * Builds the settings screen for the accessibility translation service entirely in code, and
 * render() rebuilds the whole view tree from scratch each time. A permission design (colours,
 * layout, per-brand styling) is loaded in onCreate from saved preferences, then from a bundled
 * asset. A pending live file or the document picker can replace it, and both paths persist the raw
 * document before applying it. render() combines the persisted UserSettings with the system's
 * secure accessibility settings to choose between the consent card alone and the full screen.
 * Almost every control writes straight into UserSettings, and many then call render() so that
 * dependent texts and buttons are rebuilt.
 */
package com.example.slang

import android.app.AlertDialog
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Space
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class ServiceSettingsActivity : InterfaceLanguageActivity() {
    /**
     * Assigned in onCreate, and onResume() is what first calls render(), so every listener below
     * can rely on it being initialised.
     */
    internal lateinit var settings: UserSettings
    /**
     * Stays null when neither the saved document nor the bundled asset parses; every use then
     * falls back to CARDS layout, the theme surface colour and default icon and name sizes.
     */
    private var design: PermissionDesign? = null
    /**
     * Holds the raw JSON under "document" and a derived "palette"; both import paths write these
     * keys together with commit(), and onCreate reads back only "document".
     */
    private val designPrefs by lazy { getSharedPreferences("permission_design", MODE_PRIVATE) }
    /**
     * Maps a brand name to a bundled icon that is used when the real app icon can't be loaded. Its
     * key set is also passed to PermissionDesign.parse, so brand lookups elsewhere must use
     * exactly these spellings.
     */
    private val appIconFallbacks = mapOf(
        "Snapchat" to R.drawable.app_icon_snapchat,
        "WhatsApp" to R.drawable.app_icon_whatsapp,
        "Telegram" to R.drawable.app_icon_telegram,
        "Instagram" to R.drawable.app_icon_instagram,
        "Messenger" to R.drawable.app_icon_messenger,
        "Discord" to R.drawable.app_icon_discord,
        "Viber" to R.drawable.app_icon_viber
    )
    /**
     * Registered as a field initializer so the launcher exists before the activity is started, as
     * the Activity Result API requires; a cancelled picker (null uri) or a missing import marker
     * does nothing.
     */
    private val importDesign = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && canImport()) {
            // The resolver is taken from the application context before the thread starts, so the
            // background work needs nothing from the activity until it posts back.
            val resolver = applicationContext.contentResolver
            // Stream reading, parsing and the synchronous commit() all block, so they run on a
            // worker thread. runCatching turns every failure (wrong scheme, null stream, parse
            // error, failed commit) into one failed Result.
            Thread {
                val result = runCatching {
                    require(uri.scheme == ContentResolver.SCHEME_CONTENT)
                    val document = resolver.openInputStream(uri).use { input ->
                        requireNotNull(input)
                        PermissionDesign.readFile(input)
                    }
                    // Parsing happens before anything is written, so a document that fails to
                    // parse never replaces the stored one.
                    val parsed = PermissionDesign.parse(document, appIconFallbacks.keys)
                    // commit() returns false when the write fails, and check() turns that into a
                    // failure, so a design is shown only if it was also persisted.
                    check(
                        designPrefs.edit()
                            .putString("document", document)
                            .putString("palette", parsed.palette)
                            .commit()
                    )
                    parsed
                }
                // If the activity finished while the worker ran, nothing is shown, but the
                // committed document is still picked up by the next onCreate.
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        result
                            .onSuccess {
                                design = it
                                render()
                                Toast.makeText(this, getString(R.string.ui_design_imported), Toast.LENGTH_SHORT).show()
                            }.onFailure {
                                Toast.makeText(this, getString(R.string.ui_import_failed), Toast.LENGTH_LONG).show()
                            }
                    }
                }
            }.start()
        }
    }
    /**
     * Import is possible only while a regular file with this name exists in noBackupFilesDir; a
     * directory of that name does not count. The same gate guards the import button and
     * applyPendingDesign.
     */
    private fun canImport(): Boolean =
        File(noBackupFilesDir, "owner-import").isFile
    /**
     * Converts design dp values to pixels with rounding, e.g. 6dp at density 2.75 gives 16.5,
     * which roundToInt makes 17.
     */
    private fun designPixels(dp: Float): Int = (dp * resources.displayMetrics.density).roundToInt()
    /**
     * Loaded once in onCreate and shared by the samples, the dictionary browser and the manual
     * analyser in render().
     */
    private lateinit var dictionary: List<SlangEntry>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowDiagnostics.initialize(this)
        // A saved document that no longer parses is ignored silently (getOrNull), and the bundled
        // default is tried next.
        val saved = designPrefs.getString("document", null)
        design = saved?.let { runCatching { PermissionDesign.parse(it, appIconFallbacks.keys) }.getOrNull() }
        if (design == null) {
            // If the bundled asset also fails to open or parse, design stays null and the defaults
            // described on the field apply.
            design = runCatching {
                assets.open("yo-default-design.json").use {
                    PermissionDesign.parse(PermissionDesign.readFile(it), appIconFallbacks.keys)
                }
            }.getOrNull()
        }
        // Runs after the stored design has loaded, so a pending live design overrides it and is
        // persisted in its place.
        applyPendingDesign(intent)
        settings = UserSettings(this)
        dictionary = AssetDictionaryRepository(this).entries()
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent matters because render() later reads intent.action to decide
        // whether to show the back button.
        setIntent(intent)
        // A rebuild happens only when a new design was applied and refreshSkin() returns false.
        if (applyPendingDesign(intent) && !refreshSkin()) render()
    }
    /**
     * Returns true only when all three gates pass (import marker, debuggable build, the boolean
     * extra) and a pending document was parsed, committed and stored in design.
     */
    private fun applyPendingDesign(trigger: Intent): Boolean {
        if (!canImport() || (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0 ||
            !trigger.getBooleanExtra("yo_apply_live_design", false)
        ) return false
        val pending = File(filesDir, "yo-live-design.json")
        val work = File(filesDir, "yo-live-design.applying")
        // Renaming claims the pending file so a repeated trigger does not read it again. If the
        // rename fails but a work file is left from an earlier attempt, that file is processed
        // instead. With neither file present, nothing happens.
        if (!pending.renameTo(work) && !work.exists()) return false
        return try {
            val document = work.inputStream().use { PermissionDesign.readFile(it) }
            val parsed = PermissionDesign.parse(document, appIconFallbacks.keys)
            check(
                designPrefs.edit()
                    .putString("document", document)
                    .putString("palette", parsed.palette)
                    .commit()
            )
            design = parsed
            true
        } catch (_: Exception) {
            Toast.makeText(this, getString(R.string.ui_live_design_failed), Toast.LENGTH_LONG).show()
            false
        } finally {
            // The work file is deleted on success and on failure alike, so a bad document is not
            // retried on the next trigger.
            work.delete()
        }
    }
    /**
     * Rebuilding on every resume picks up changes made in the system accessibility settings, or in
     * screens started from here, while this activity was in the background.
     */
    override fun onResume() { super.onResume(); render() }
    /**
     * Kept as a field rather than view state, so the expanded panel survives the rebuild done by
     * each render() but not recreation of the activity.
     */
    private var snapchatOptionsExpanded = false
    private val saveDiagnostics =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            if (uri != null) {
                try {
                    val report = WindowDiagnostics.report(this)
                    // Mode "wt" truncates an existing file, so overwriting a longer earlier report
                    // leaves no stale bytes. A null stream throws through requireNotNull into the
                    // catch.
                    requireNotNull(contentResolver.openOutputStream(uri, "wt")).use {
                        it.write(report.toByteArray())
                    }
                } catch (_: Throwable) {
                    Toast.makeText(this, getString(R.string.ui_diagnostics_failed), Toast.LENGTH_LONG).show()
                    // Returning from the lambda skips the success toast, so at most one of the two
                    // toasts appears.
                    return@registerForActivityResult
                }
                Toast.makeText(this, getString(R.string.ui_diagnostics_saved), Toast.LENGTH_SHORT).show()
            }
        }
    /**
     * Appends a themed button with the shared margin; the lambda wrapper lets callers pass plain
     * actions that are run on every click.
     */
    private fun button(box: LinearLayout, label: String, filled: Boolean = false, action: () -> Unit) {
        box.addView(SlgTheme.button(this, label, filled).apply {
            setOnClickListener { action() }
        }, SlgTheme.margin(this, 5, 5))
    }
    /**
     * Sizes of 20sp and above render bold, so the 20, 21 and 22sp headings are bold while the 16sp
     * default body text is not.
     */
    private fun label(box: LinearLayout, text: String, sp: Float = 16f) {
        box.addView(SlgTheme.text(this, text, sp, bold = sp >= 20f).apply {
            setPadding(0, SlgTheme.dp(context, 8), 0, SlgTheme.dp(context, 8))
        })
    }
    /**
     * Counts a package as installed only if it has a launch intent, so an installed package
     * without a launcher entry reports false.
     */
    private fun installed(target: String): Boolean = packageManager.getLaunchIntentForPackage(target) != null
    /**
     * Runs the action only after the live notice has been confirmed; otherwise it rebuilds the
     * screen, which then shows the consent card because settings.consent is false.
     */
    private fun consent(start: () -> Unit) {
        if (settings.consent) {
            start()
        } else {
            render()
        }
    }
    private fun showAccessGuide() {
        // The positive button opens the system accessibility list; returning from it triggers
        // onResume and a fresh render() that reflects the new state.
        AlertDialog.Builder(this)
            .setTitle(R.string.yo_access_steps)
            .setMessage(getString(R.string.yo_access_help, getString(R.string.app_name)))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.ui_android_accessibility) { _, _ ->
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            .show()
    }
    /**
     * Each call discards the whole view tree and builds a new one, so any state that must survive
     * has to live in settings, in fields or in the saved scroll offset read here.
     */
    private fun render() {
        // The old ScrollView is found by id before setContentView replaces it; on the first render
        // there is none, so the offset is 0.
        val previousScroll = findViewById<ScrollView?>(R.id.service_settings_scroll)
            ?.scrollY ?: 0
        val box = SlgTheme.column(this, 18)
        val scroll = ScrollView(this).apply {
            id = R.id.service_settings_scroll
            addView(box)
        }
        setContentView(scroll)
        SlgTheme.installWindow(this, scroll)
        // True only when this service's component appears in the colon-separated
        // ENABLED_ACCESSIBILITY_SERVICES list and the global ACCESSIBILITY_ENABLED flag is 1.
        // Comparing ComponentName objects lets both the short ".Class" form and the full class
        // name match. A null setting yields false.
        val enabled = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?.split(':')
            ?.any { ComponentName.unflattenFromString(it) == ComponentName(this, AccessibilityTranslatorService::class.java) } == true &&
            Settings.Secure.getInt(contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1
        // The service counts as running only when the user has consented, turned it on here, and
        // the system has it enabled.
        val serviceOn = settings.consent && settings.enabled && enabled
        // While not running, a sample is shown first so the screen demonstrates the feature before
        // any permission is granted.
        if (!serviceOn) {
            addCarmenSample(this, box, settings, dictionary)
            label(box, getString(R.string.yo_sample_hint))
        }

        val card = SlgTheme.column(this, 16)
        val serviceCard = SlgTheme.card(this).apply {
            strokeColor = 0xFFD4AF55.toInt()
            strokeWidth = SlgTheme.dp(context, 2)
            addView(card)
        }
        box.addView(serviceCard, SlgTheme.margin(this, bottom = 10))
        // For example, consent and the in-app switch on with the system permission off selects the
        // permission-missing text; with no consent or the switch off, the text says off.
        val stateText = when {
            serviceOn -> R.string.ui_active_assistant
            settings.consent && settings.enabled -> R.string.yo_permission_missing
            else -> R.string.yo_off
        }.let { getString(it) }
        label(card, "${if (serviceOn) "✅" else "🔴"} $stateText", 21f)
        if (!serviceOn) {
            label(card, getString(R.string.yo_live_access))
        }
        // Until consent is stored, the card shows only the notice, an acknowledgement checkbox and
        // a start button that the checkbox enables.
        if (!settings.consent) {
            label(card, getString(R.string.ui_live_notice))
            val next = SlgTheme.button(this, getString(R.string.yo_live_start), true)
            next.isEnabled = false
            next.setOnClickListener {
                // confirmLiveNotice() reports whether consent was saved; only then is the service
                // switched on, and the guide opens if the system permission is still missing.
                if (settings.confirmLiveNotice()) {
                    settings.enabled = true
                    render()
                    // enabled is the system state captured when this screen was built, which is
                    // what decides whether the guide is needed.
                    if (!enabled) showAccessGuide()
                } else {
                    Toast.makeText(this, getString(R.string.ui_consent_save_failed), Toast.LENGTH_LONG).show()
                }
            }
            card.addView(CheckBox(this).apply {
                text = getString(R.string.ui_consent_acknowledgement)
                setOnCheckedChangeListener { _, checked -> next.isEnabled = checked }
            })
            card.addView(next, SlgTheme.margin(this, 12))
        } else {
            // When not running, this button sets enabled to true and shows the guide if the system
            // permission is missing; when running, it turns the service off.
            button(card, getString(if (serviceOn) R.string.yo_disable else R.string.yo_live_start), !serviceOn) {
                settings.enabled = !serviceOn
                render()
                if (!enabled) showAccessGuide()
            }
            // With the in-app switch on but the system permission missing, the main button only
            // re-enables, so this second button is the way to switch the app side off in that
            // state.
            if (!enabled && settings.enabled) {
                button(card, getString(R.string.yo_disable)) {
                    settings.enabled = false
                    render()
                }
            }
        }
        button(box, getString(R.string.ui_interface_language)) {
            showInterfaceLanguageChooser()
        }
        // Everything below is built only while the service is fully running.
        if (!serviceOn) return

        // The back button appears only when this activity sits above another screen in its task
        // and was not opened from the launcher, so finish() returns to that screen.
        if (!isTaskRoot && intent.action != Intent.ACTION_MAIN) {
            button(box, getString(R.string.ui_back_demo)) {
                finish()
            }
        }

        label(box, getString(R.string.ui_explanation_language), 20f)
        // The order of these labels must match ExplanationLanguage.entries, because a position
        // maps to entries[position] and the stored ordinal selects the item.
        val languages = arrayOf(
            "🇪🇪  " + getString(R.string.ui_estonian),
            "🇬🇧  " + getString(R.string.ui_english),
            "🇪🇪 🇬🇧  " + getString(R.string.ui_both)
        )
        val language = Spinner(this).apply {
            adapter = ArrayAdapter(this@ServiceSettingsActivity, android.R.layout.simple_spinner_dropdown_item, languages)
            setSelection(settings.language.ordinal)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Spinner reports the initial selection after layout, and this comparison
                    // stops that callback from writing back an unchanged value.
                    // A real change rebuilds the screen, so the sample card below follows the language.
                    if (settings.language != ExplanationLanguage.entries[position]) {
                        settings.language = ExplanationLanguage.entries[position]
                        render()
                    }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
        box.addView(language)

        label(box, getString(R.string.group_design), 22f)
        // The edit button appears only when designEditorIntent returns a non-null intent.
        designEditorIntent()?.let { editor ->
            button(box, getString(R.string.ui_edit_design)) { startActivity(editor) }
        }
        button(box, getString(R.string.ui_compare_logos)) {
            startActivity(Intent(this, LogoTrialActivity::class.java))
        }
        if (canImport()) {
            button(box, getString(R.string.ui_import_design)) {
                // Several MIME types are offered so JSON files that providers label differently
                // can still be picked.
                importDesign.launch(arrayOf("application/json", "text/json", "text/plain", "application/octet-stream"))
            }
        }

        label(box, getString(R.string.group_help), 22f)
        addCarmenSample(this, box, settings, dictionary)
        label(box, getString(R.string.ui_meaning_mode), 20f)
        val mode = Spinner(this).apply {
            adapter = ArrayAdapter(this@ServiceSettingsActivity, android.R.layout.simple_spinner_dropdown_item, arrayOf(
                getString(R.string.ui_general_meaning),
                getString(R.string.ui_context_experimental),
                getString(R.string.ui_general_and_context)
            ))
            setSelection(settings.explanationMode.ordinal)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Rebuilds like the language spinner, so the sample card above follows the mode.
                    if (settings.explanationMode != ExplanationMode.entries[position]) {
                        settings.explanationMode = ExplanationMode.entries[position]
                        render()
                    }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
        box.addView(mode)
        box.addView(Switch(this).apply {
            text = getString(R.string.ui_automatic_bubble)
            isChecked = settings.automaticBubble
            setOnCheckedChangeListener { _, checked -> settings.automaticBubble = checked }
        })
        label(box, getString(R.string.ui_bubble_badge_note))
        addCardAppearanceSettings(box)

        label(box, getString(R.string.ui_emoji_while_typing), 20f)
        box.addView(Switch(this).apply {
            text = getString(R.string.ui_emoji_meaning_before_insert)
            isChecked = settings.emojiMeaningPreview
            setOnCheckedChangeListener { _, checked ->
                settings.emojiMeaningPreview = checked
            }
        })
        box.addView(Switch(this).apply {
            text = getString(R.string.ui_emoji_different_meaning)
            isChecked = settings.emojiContextWarnings
            setOnCheckedChangeListener { _, checked ->
                settings.emojiContextWarnings = checked
            }
        })
        label(box, getString(R.string.ui_emoji_alert_note))
        button(box, getString(R.string.ui_keyboard_settings)) {
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }

        label(box, getString(R.string.ui_chat_apps), 20f)
        label(box, getString(R.string.ui_real_settings_note))
        // Per-app window tests are offered only on debuggable builds running API 34 or later.
        val trialsAllowed = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        // getApplicationInfo throws for packages that are not installed, and runCatching maps that
        // to null, so a null value below means not installed.
        val installedTrials = testWindowApps.keys.associateWith { target ->
            runCatching { packageManager.getApplicationInfo(target, 0) }.getOrNull()
        }
        // A target counts as testable when it is installed and enabled and its chat rule is not in
        // SELECTED mode.
        val installedTests = testWindowApps.filter { (target, _) ->
            val appInfo = installedTrials[target]
            appInfo != null && appInfo.enabled &&
                settings.rule(target).mode != ChatMode.SELECTED
        }
        // The subset that still lacks window reading permission drives the "allow remaining"
        // button.
        val missingTrials = installedTests.filter { (target, _) ->
            !settings.windowReadingAllowed(target)
        }
        if (trialsAllowed && missingTrials.isNotEmpty()) {
            button(box, getString(R.string.ui_allow_remaining_tests), true) {
                showAllWindowExperiments(missingTrials)
            }
        }
        val permissionsBox = SlgTheme.column(this)
        design?.background?.let { permissionsBox.setBackgroundColor(it) }
        box.addView(permissionsBox)
        // Without a design, the layout is CARDS; two columns are used only for GRID on screens at
        // least 340dp wide.
        val layout = design?.layout ?: PermissionLayout.CARDS
        val twoColumns = layout == PermissionLayout.GRID && resources.configuration.screenWidthDp >= 340
        // Holds the half-filled two-column container across loop iterations, and is reset to null
        // once it holds two rows.
        var pair: LinearLayout? = null
        testWindowApps.forEach { (target, brand) ->
            val appInfo = installedTrials[target]
            // Only this one package, when installed and enabled, gets an expandable options
            // column; its visibility follows the field so it stays open across rebuilds.
            val snapchatButtons = if (target == "com.snapchat.android" && appInfo != null && appInfo.enabled) {
                SlgTheme.column(this).apply {
                    visibility = if (snapchatOptionsExpanded) View.VISIBLE else View.GONE
                }
            } else {
                null
            }
            // appInfo?.enabled is a Boolean?, so the three branches cover not installed (null),
            // disabled and installed.
            val configuration = appInfo?.enabled.let {
                when (it) {
                    null -> R.string.ui_not_installed
                    false -> R.string.ui_installed_disabled
                    true -> R.string.ui_installed
                }
            }.let { getString(it) }
            val trial = settings.windowReadingAllowed(target)
            val open = target == "com.snapchat.android" && settings.snapchatOpenChats
            // The first matching branch wins. For example, with window reading allowed on a
            // non-debuggable build and no open-chat setting, the first two branches fail, !trial
            // is false, and the row shows the inactive text.
            val state = when {
                trial && target in installedTests && trialsAllowed ->
                    getString(R.string.ui_test_allowed)
                open && appInfo?.enabled == true && matchesSnapchatInstallation(packageManager) ->
                    getString(R.string.ui_open_chat_allowed)
                !trial && !open -> getString(R.string.ui_permission_missing)
                else -> getString(R.string.ui_permission_inactive)
            }
            // The installed app's own icon is used first, then the bundled fallback for the brand;
            // if both fail, the ImageView stays empty.
            val iconDrawable = appInfo?.let { runCatching { it.loadIcon(packageManager) }.getOrNull() }
                ?: appIconFallbacks[brand]?.let { getDrawable(it) }
            // Click precedence: a missing or disabled app shows its status, the special package
            // toggles its options, testable apps open the window test dialog, and everything else
            // explains that the test is unavailable.
            val row = permissionRow(brand, iconDrawable, configuration, state, layout, twoColumns) {
                if (appInfo == null || !appInfo.enabled) {
                    AlertDialog.Builder(this)
                        .setTitle(brand)
                        .setMessage(configuration)
                        .setPositiveButton(getString(R.string.ui_close), null)
                        .show()
                } else if (snapchatButtons != null) {
                    snapchatOptionsExpanded = !snapchatOptionsExpanded
                    snapchatButtons.visibility = if (snapchatOptionsExpanded) View.VISIBLE else View.GONE
                } else if (trialsAllowed && target in installedTests) {
                    showWindowExperiment(target, brand)
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(brand)
                        .setMessage(getString(R.string.ui_window_test_unavailable))
                        .setPositiveButton(getString(R.string.ui_close), null)
                        .show()
                }
            }
            if (twoColumns) {
                val current = pair ?: LinearLayout(this).also {
                    permissionsBox.addView(it, renderListMargins(permissionsBox))
                    pair = it
                }
                // Each row takes half the width through weight 1. The first gets a 4dp end margin
                // and the second a 4dp start margin, leaving 8dp between them.
                current.addView(row, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    val gap = SlgTheme.dp(this@ServiceSettingsActivity, 4)
                    if (current.childCount == 0) marginEnd = gap else marginStart = gap
                })
                // The second row closes the pair, so the next row starts a new container.
                if (current.childCount == 2) pair = null
            } else {
                permissionsBox.addView(row, renderListMargins(permissionsBox))
            }
            if (snapchatButtons != null) {
                snapchatCard(snapchatButtons)
                if (trialsAllowed) {
                    button(snapchatButtons, getString(R.string.ui_full_window_test)) {
                        showWindowExperiment(target, brand)
                    }
                }
                // The options column is added straight to permissionsBox rather than into the
                // pair, so it spans the full width.
                permissionsBox.addView(snapchatButtons)
            }
        }
        // With an odd number of rows, a weighted Space fills the empty half so the last row keeps
        // half width instead of stretching.
        pair?.addView(Space(this), LinearLayout.LayoutParams(0, 1, 1f))
        button(box, getString(R.string.ui_add_app)) {
            startActivity(Intent(this, AppSuggestionActivity::class.java))
        }
        // The fixture card appears only on debuggable builds where that package has a launch
        // intent.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
            installed("com.example.slang.fixture")
        ) {
            appCard(box, getString(R.string.ui_fixture), "com.example.slang.fixture")
        }

        label(box, getString(R.string.ui_try_dictionary), 20f)
        button(box, getString(R.string.ui_browse_slang)) {
            showSlangDictionary(this, dictionary)
        }
        button(box, getString(R.string.ui_browse_emoji)) {
            startActivity(Intent(this, EmojiDictionaryActivity::class.java))
        }
        label(box, getString(R.string.ui_dictionary_count, dictionary.size))
        val examine = EditText(this).apply {
            id = R.id.manual_input
            hint = getString(R.string.ui_example_cooked)
            minLines = 2
            // Ids are reused on every render, and disabling state saving keeps a stale typed text
            // from being restored into the fresh field.
            isSaveEnabled = false
        }
        box.addView(examine)
        val result = SlgTheme.text(this, "", 18f).apply {
            id = R.id.manual_result
            setTextIsSelectable(true)
        }
        button(box, getString(R.string.ui_show_main_meanings)) {
            // The text is matched against the dictionary, annotated with context, and filtered to
            // visible matches. The full found list is then passed to each summary so it can take
            // neighbouring terms into account.
            val found = SlangAnalyzer(dictionary).find(examine.text.toString())
                .run { ContextInterpreter.annotate(examine.text.toString(), this) }
                .let(MeaningFormatter::visibleMatches)
            result.text = if (found.isEmpty()) {
                getString(R.string.ui_no_terms)
            } else {
                found.joinToString("\n") { term ->
                    "${term.term} → ${MeaningFormatter.summary(term, settings.language, settings.explanationMode, found)}"
                }
            }
            // The previous listener is cleared first, so an analysis with no results leaves no
            // clickable dialog of earlier meanings.
            result.setOnClickListener(null)
            if (found.isNotEmpty()) {
                result.setOnClickListener {
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.ui_possible_meanings))
                        .setMessage(
                            found.joinToString("\n\n") { term ->
                                "${term.term}\n${MeaningFormatter.lines(term, settings.language).joinToString("\n• ")}"
                            }
                        )
                        .setPositiveButton(getString(R.string.ui_close), null)
                        .show()
                }
            }
        }
        box.addView(result)
        label(box, getString(R.string.ui_context_dictionary_note))
        label(box, getString(R.string.ui_privacy_note))
        button(box, getString(R.string.ui_real_chat_limits)) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.ui_real_chat_limits))
                .setMessage(getString(R.string.ui_live_notice))
                .setPositiveButton(getString(R.string.ui_close), null)
                .setNeutralButton(getString(R.string.ui_withdraw_confirmation)) { _, _ ->
                    if (settings.withdrawLiveNotice()) render()
                    else Toast.makeText(this, getString(R.string.ui_withdraw_failed), Toast.LENGTH_LONG).show()
                }
                .show()
        }
        // Writing help and the reply helper close the help group.
        label(box, getString(R.string.ui_writing_help), 20f)
        addWritingHelp(box)
        addReplyControls(box)
        label(box, getString(R.string.group_diag), 22f)
        button(box, getString(R.string.ui_save_diagnostics)) {
            saveDiagnostics.launch("yo-diagnostika.json")
        }
        button(box, getString(R.string.ui_share_diagnostics)) {
            showDiagnosticReport(this)
        }
        // The restore is posted because the new content has not been laid out yet, and scrollTo
        // would be clamped to the empty child's height.
        if (previousScroll > 0) scroll.post { scroll.scrollTo(0, previousScroll) }
    }

    /**
     * Builds a draft field whose suggestion is recomputed on every edit and whenever the switch
     * changes. The local suggestion variable is shared by the watcher, the switch and the use
     * button.
     */
    private fun addWritingHelp(box: LinearLayout) {
        val helpPanel = SlgTheme.column(this)
        val input = EditText(this).apply {
            hint = getString(R.string.ui_write_draft)
            contentDescription = getString(R.string.ui_draft_description)
            isSaveEnabled = false
            maxLines = 3
        }
        val output = SlgTheme.text(this, "")
        val use = SlgTheme.button(this, getString(R.string.ui_use_suggestion)).apply {
            isEnabled = false
        }
        val suggestion = Ref.ObjectRef<String?>()
        input.addTextChangedListener(WritingHelpWatcher(suggestion, input, this, output, use))
        use.setOnClickListener {
            // Nothing happens while no suggestion exists; otherwise the draft is replaced and the
            // cursor moves to its end.
            val replacement = suggestion.element ?: return@setOnClickListener
            input.setText(replacement)
            input.setSelection(replacement.length)
        }
        val help = Switch(this).apply {
            text = getString(R.string.ui_offer_writing_help)
            isChecked = settings.writingHelpEnabled
            setOnCheckedChangeListener { _, checked ->
                settings.writingHelpEnabled = checked
                helpPanel.visibility = if (checked) View.VISIBLE else View.GONE
                refreshWritingHelp(input, output, use) { current -> suggestion.element = current }
            }
        }
        helpPanel.addView(input)
        helpPanel.addView(output)
        helpPanel.addView(use)
        helpPanel.visibility = if (help.isChecked) View.VISIBLE else View.GONE
        box.addView(help)
        box.addView(helpPanel)
    }

    /**
     * Gets a suggestion for the current text, honouring the enabled flag. It hands the value to
     * the caller's variable, and a null result clears the text and disables the button.
     */
    internal fun refreshWritingHelp(
        input: EditText,
        output: TextView,
        use: MaterialButton,
        setSuggestion: (String?) -> Unit
    ) {
        val suggestion = WritingSuggestions.suggest(input.text.toString(), settings.writingHelpEnabled)
        setSuggestion(suggestion)
        output.text = suggestion.orEmpty()
        use.isEnabled = suggestion != null
    }

    private fun addCardAppearanceSettings(box: LinearLayout) {
        label(box, getString(R.string.ui_card_appearance), 20f)

        // The only offered card text sizes in sp. A stored size outside this list has indexOf
        // return -1, which coerceAtLeast(0) turns into the first entry, 8.
        val sizes = listOf(8, 10, 12)
        val preview = SlgTheme.text(this, getString(R.string.ui_card_preview), settings.cardTextSize.toFloat()).apply {
            setTextColor(Color.WHITE)
            setPadding(
                SlgTheme.dp(context, 12),
                SlgTheme.dp(context, 8),
                SlgTheme.dp(context, 12),
                SlgTheme.dp(context, 8)
            )
            showTransparency(this, settings.cardTransparency)
        }

        label(box, getString(R.string.ui_text_size))
        box.addView(Spinner(this).apply {
            contentDescription = getString(R.string.ui_card_text_size)
            adapter = ArrayAdapter(
                this@ServiceSettingsActivity,
                android.R.layout.simple_spinner_dropdown_item,
                sizes
            )
            setSelection(sizes.indexOf(settings.cardTextSize).coerceAtLeast(0))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val value = sizes[position]
                    // Writes only on a real change, because the spinner also reports its initial
                    // selection. The preview updates either way.
                    if (settings.cardTextSize != value) settings.cardTextSize = value
                    preview.textSize = value.toFloat()
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        })

        val transparencyLabel = SlgTheme.text(this, getString(R.string.ui_transparency_percent, settings.cardTransparency))
        box.addView(transparencyLabel)
        box.addView(SeekBar(this).apply {
            contentDescription = getString(R.string.ui_card_transparency)
            // Transparency is limited to 0–35 percent, so the card background never drops below 65
            // percent opacity.
            max = 35
            progress = settings.cardTransparency
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seek: SeekBar, value: Int, fromUser: Boolean) {
                    if (settings.cardTransparency != value) settings.cardTransparency = value
                    transparencyLabel.text = getString(R.string.ui_transparency_percent, value)
                    showTransparency(preview, value)
                }
                override fun onStartTrackingTouch(seek: SeekBar) = Unit
                override fun onStopTrackingTouch(seek: SeekBar) = Unit
            })
        })
        box.addView(preview)
    }

    private fun showTransparency(preview: TextView, transparency: Int) {
        // Converts transparency percent to an alpha byte; for example 35 gives 65 × 255 / 100 =
        // 165.75, which rounds to 166, and 0 gives 255, fully opaque black.
        val alpha = ((100 - transparency) * 255f / 100f).roundToInt()
        preview.setBackgroundColor(Color.argb(alpha, 0, 0, 0))
    }

    /**
     * Builds one tappable row per chat app: icon and brand name, then configuration and state
     * texts. compactName stacks them vertically for the two-column grid and aligns the status
     * column to the end otherwise.
     */
    private fun permissionRow(
        brand: String,
        icon: Drawable?,
        configuration: String,
        state: String,
        layout: PermissionLayout,
        compactName: Boolean,
        onClick: () -> Unit
    ): LinearLayout {
        val row = LinearLayout(this).apply {
            orientation = if (compactName) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = if (compactName) Gravity.TOP else Gravity.CENTER_VERTICAL
            minimumHeight = SlgTheme.dp(
                context,
                if (layout == PermissionLayout.CARDS || compactName) 68 else 52
            )
            // Per-brand styling is looked up by the exact brand name.
            val brandDesign = design?.apps?.get(brand)
            setPaddingRelative(
                SlgTheme.dp(context, 12),
                SlgTheme.dp(context, 8),
                SlgTheme.dp(context, 12),
                SlgTheme.dp(context, 8)
            )
            // The corner radius is 18 for CARDS and 12 otherwise; a brand design overrides the
            // surface colour with its own row colour.
            background = SlgTheme.background(
                context, R.color.slg_surface,
                if (layout == PermissionLayout.CARDS) 18 else 12,
                true
            ).apply {
                brandDesign?.let { setColor(it.rowColor) }
            }
            setOnClickListener { onClick() }
            isFocusable = true
            ViewCompat.setScreenReaderFocusable(this, true)
        }
        val brandDesign = design?.apps?.get(brand)
        val gap = brandDesign?.let { designPixels(it.itemGapDp) }
        // In the compact layout the icon and name share their own line above the status texts.
        val iconBox = if (compactName) {
            LinearLayout(row.context).apply { gravity = Gravity.CENTER_VERTICAL }.also {
                row.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
        } else {
            row
        }
        iconBox.addView(ImageView(row.context).apply {
            setImageDrawable(icon)
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(SlgTheme.dp(row.context, 24), SlgTheme.dp(row.context, 24)).apply {
            // A design gap replaces the default 12dp space after the icon, and the same gap
            // replaces the 8dp space after the name.
            marginEnd = gap ?: SlgTheme.dp(row.context, 12)
        })
        iconBox.addView(SlgTheme.text(row.context, brand, brandDesign?.nameSizeSp ?: 15f).apply {
            brandDesign?.let { setTextColor(it.nameColor) }
            val family = when (brand) {
                "Discord" -> "sans-serif-condensed"
                "Viber" -> "sans-serif-medium"
                "Snapchat" -> "sans-serif-rounded"
                "Messenger" -> "sans-serif-rounded"
                "Instagram" -> "sans-serif-medium"
                else -> "sans-serif"
            }
            // Each brand gets a fixed bold font family; unlisted brands use plain sans-serif.
            typeface = Typeface.create(family, Typeface.BOLD)
        }, LinearLayout.LayoutParams(
            0,
            WRAP_CONTENT,
            1f
        ).apply { marginEnd = gap ?: SlgTheme.dp(row.context, 8) })
        row.addView(SlgTheme.column(row.context).apply {
            gravity = if (compactName) Gravity.START else Gravity.END
            addView(SlgTheme.text(context, configuration, 11f, R.color.slg_text).apply {
                gravity = if (compactName) Gravity.START else Gravity.END
                if (!compactName) {
                    // In the horizontal layout, status text is capped at 43 percent of the screen
                    // width, e.g. 464px on a 1080px screen, so it wraps instead of squeezing the
                    // name.
                    maxWidth = (resources.displayMetrics.widthPixels * 0.43f).toInt()
                }
            })
            addView(SlgTheme.text(context, state, 11f, R.color.slg_muted).apply {
                gravity = if (compactName) Gravity.START else Gravity.END
                if (!compactName) {
                    maxWidth = (resources.displayMetrics.widthPixels * 0.43f).toInt()
                }
            })
        }, LinearLayout.LayoutParams(
            if (compactName) MATCH_PARENT else WRAP_CONTENT,
            WRAP_CONTENT
        ).apply {
            if (compactName) topMargin = SlgTheme.dp(row.context, 4)
        })
        return row
    }

    /**
     * Margins for a new child of permissionsBox, computed before it is added. The first child gets
     * no top margin when a design exists, the others get the design's rowGapDp, and without a
     * design the shared 4dp margin is kept unchanged.
     */
    private fun renderListMargins(permissionsBox: LinearLayout): LinearLayout.LayoutParams =
        SlgTheme.margin(this, 4).apply {
            design?.let {
                topMargin = if (permissionsBox.childCount == 0) 0 else designPixels(it.rowGapDp)
            }
        }

    /**
     * Shows one of two dialogs: if window reading is already allowed, a close button and a
     * destructive withdraw button; if not, the test notice with an accent-coloured allow button.
     */
    private fun showWindowExperiment(target: String, brand: String) {
        val dialog = AlertDialog.Builder(this).setTitle(brand)
        if (settings.windowReadingAllowed(target)) {
            dialog.setMessage(getString(R.string.ui_whole_window_allowed))
                .setPositiveButton(getString(R.string.ui_close), null)
                .setNegativeButton(getString(R.string.ui_withdraw_test)) { _, _ ->
                    confirmWindowRevocation(target, brand)
                }
                .show()
                .markDestructive(AlertDialog.BUTTON_NEGATIVE)
        } else {
            dialog.setMessage(getString(R.string.ui_window_test_notice))
                .setPositiveButton(getString(R.string.ui_allow_window_test)) { _, _ ->
                    consent {
                        settings.setWindowReading(target, true)
                        settings.enabled = true
                        render()
                    }
                }
                .setNegativeButton(getString(R.string.ui_close), null)
                .show()
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(SlgTheme.color(this, R.color.slg_accent))
        }
    }

    /**
     * Grants window reading for every listed package in one step; the message names them by their
     * brand values.
     */
    private fun showAllWindowExperiments(targets: Map<String, String>) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.ui_allow_remaining_tests))
            .setMessage(
                getString(
                    R.string.ui_remaining_tests_notice,
                    targets.values.joinToString(", ")
                )
            )
            .setNegativeButton(getString(R.string.ui_cancel), null)
            .setPositiveButton(getString(R.string.ui_allow_listed_tests)) { _, _ ->
                consent {
                    settings.allowWindowReading(targets.keys)
                    settings.enabled = true
                    render()
                }
            }
            .show()
            .getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(SlgTheme.color(this, R.color.slg_accent))
    }

    /**
     * Removing a permission needs no prior consent, only this confirmation; the rebuild updates
     * the row state texts.
     */
    private fun confirmWindowRevocation(target: String, brand: String) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.ui_remove_test_question, brand))
            .setMessage(getString(R.string.ui_window_test_revocation_notice))
            .setNegativeButton(getString(R.string.ui_keep_permission), null)
            .setPositiveButton(getString(R.string.ui_remove_test_permission)) { _, _ ->
                settings.setWindowReading(target, false)
                render()
            }
            .show()
            .markDestructive(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * getButton returns a button only after show(), which is why every caller chains this after
     * show(); it tints the button with the theme's error colour.
     */
    private fun AlertDialog.markDestructive(which: Int) {
        getButton(which).setTextColor(
            MaterialColors.getColor(
                this@ServiceSettingsActivity.window.decorView,
                com.google.android.material.R.attr.colorError
            )
        )
    }

    /**
     * Without a matching installation of the app, only a version note is shown and the open-chats
     * switch is left out.
     */
    private fun snapchatCard(box: LinearLayout) {
        if (!matchesSnapchatInstallation(packageManager)) {
            label(box, getString(R.string.ui_snapchat_version_check))
            return
        }
        label(box, getString(R.string.ui_snapchat_chat_scope_note))
        box.addView(Switch(this).apply {
            text = getString(R.string.ui_all_open_snapchat)
            isChecked = settings.snapchatOpenChats
            // Turning the switch on needs confirmed consent and also turns the service on; turning
            // it off takes effect immediately. Both paths rebuild the screen so the row state
            // follows.
            setOnCheckedChangeListener { _, checked ->
                if (checked) consent {
                    settings.snapchatOpenChats = true
                    settings.enabled = true
                    render()
                } else {
                    settings.snapchatOpenChats = false
                    render()
                }
            }
        })
    }

    /**
     * Shows the card only in stages: a validated adapter for the package must exist, the app must
     * be installed, and only then are the rule, the chat scope controls and the saved chats shown.
     */
    private fun appCard(box: LinearLayout, name: String, target: String) {
        label(box, name, 22f)
        if (TrustedChatAdapters((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0).forPackage(target) == null) {
            label(box, getString(R.string.ui_unvalidated_adapter))
            return
        }
        if (!installed(target)) {
            label(box, getString(R.string.ui_missing_on_device))
            return
        }
        val rule = settings.rule(target)
        label(box, when (rule.mode) {
            ChatMode.OFF -> getString(R.string.ui_off)
            ChatMode.SELECTED -> getString(R.string.ui_selected_chat_count, rule.selectedContacts.size)
            ChatMode.ALL -> getString(R.string.ui_all_open_chats)
        })
        button(box, getString(R.string.ui_add_open_chat)) {
            consent {
                // The pending package is recorded before the target app is launched, so that a
                // chat opened there can be linked to this rule.
                settings.pendingPackage = target
                packageManager.getLaunchIntentForPackage(target)?.let(::startActivity)
            }
        }
        button(box, getString(R.string.ui_change_chat_scope)) {
            // Scope can be changed only after a chat profile has been linked.
            if (rule.profile == null) {
                Toast.makeText(this, getString(R.string.ui_link_chat_first), Toast.LENGTH_LONG).show()
            } else {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.ui_choose_chat_scope))
                    .setSingleChoiceItems(arrayOf(
                        getString(R.string.ui_off),
                        getString(R.string.ui_selected_chats),
                        getString(R.string.ui_all_chats)
                    ), rule.mode.ordinal) { dialog, which ->
                        settings.save(rule.copy(mode = ChatMode.entries[which]))
                        dialog.dismiss()
                        render()
                    }
                    .setNegativeButton(getString(R.string.ui_abort), null)
                    .show()
            }
        }
        val filter = EditText(this).apply {
            hint = getString(R.string.ui_search_saved_chats)
        }
        box.addView(filter)
        val names = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(names)
        // Every edit redraws the name list with the current filter; the rule passed in is the
        // one captured when the card was built.
        filter.addTextChangedListener(AppCardNameWatcher(names, rule, this, target))
        renderContactNames(names, rule, target, "")
    }

    /**
     * Lists saved chats whose display name contains the filter, ignoring case. An empty filter
     * matches all of them, and the list is sorted by key. Each button label shows the name and the
     * part of the key after the first ':' (the whole key if there is none).
     */
    internal fun renderContactNames(
        names: LinearLayout,
        rule: AppRule,
        target: String,
        filter: String
    ) {
        names.removeAllViews()
        rule.selectedContacts
            .filter { it.value.contains(filter, ignoreCase = true) }
            .toSortedMap()
            .forEach { (key, value) ->
                button(names, getString(R.string.ui_remove_chat, value, key.substringAfter(':'))) {
                    // Removal reads the current rule from settings rather than the captured one,
                    // so earlier removals are not undone. selectedTitles is then rebuilt from the
                    // remaining values.
                    val selected = settings.rule(target).selectedContacts - key
                    settings.save(settings.rule(target).copy(
                        selectedTitles = selected.values.toSet(),
                        selectedContacts = selected
                    ))
                    render()
                }
            }
    }
}
