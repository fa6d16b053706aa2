package com.example.slang

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import android.app.AlertDialog as PlatformDialog
import androidx.appcompat.app.AlertDialog as CompatDialog

/**
 * The settings screen as a user drives it. Consent and the system's
 * accessibility list are set the way the system would; every change goes through the screen's own
 * views and is read back with a fresh UserSettings or from what the screen then shows.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceSettingsActivityTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<ServiceSettingsActivity>

    @Before fun interfaceLanguage() = InterfaceLanguage.select(app, "et")

    // ---- live notice consent and the service switch ----

    @Test fun consentServiceSwitchAccessGuideAndWithdrawal() {
        val a = start(consent = false)
        assertTrue(a.getString(R.string.ui_live_notice) in a.texts())
        val next = a.view(R.string.yo_live_start)
        assertFalse(next.isEnabled)
        a.view(R.string.ui_consent_acknowledgement).performClick()
        next.performClick(); idle()
        assertTrue(UserSettings(app).consent && UserSettings(app).enabled)
        // The system list still lacks the service: the state says so and the guide opens that list.
        assertTrue(a.state().endsWith(a.getString(R.string.yo_permission_missing)))
        press(PlatformDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // The user enables it there; coming back, the screen reads the system list again.
        systemService()
        controller.pause().resume(); idle()
        assertTrue(a.state().endsWith(a.getString(R.string.ui_active_assistant)))
        a.click(R.string.yo_disable)
        assertFalse(UserSettings(app).enabled)
        assertTrue(a.state().endsWith(a.getString(R.string.yo_off)))
        a.click(R.string.yo_live_start)
        assertTrue(a.state().endsWith(a.getString(R.string.ui_active_assistant)))
        // Withdrawing consent from the limits dialog turns reading off and brings the notice back.
        a.click(R.string.ui_real_chat_limits)
        press(PlatformDialog.BUTTON_NEUTRAL)
        assertFalse(UserSettings(app).consent || UserSettings(app).enabled)
        assertTrue(a.getString(R.string.ui_live_notice) in a.texts())
    }

    // ---- explanation and card settings, and the sample card following language and mode ----

    @Test fun choicesPersistInUserSettingsAndTheSampleFollows() {
        val a = start()
        fun spinner(i: Int) = a.all().filterIsInstance<Spinner>()[i]
        fun sample() = a.findViewById<TextView>(R.id.demo_explanation_summary).text.toString()
        spinner(0).setSelection(ExplanationLanguage.EN.ordinal); idle()
        assertTrue(sample(), "done for" in sample())
        spinner(1).setSelection(ExplanationMode.CONTEXT.ordinal); idle()
        assertTrue(sample(), "A hint from this sentence" in sample())
        a.view(R.string.ui_automatic_bubble).performClick()
        spinner(2).setSelection(0); idle()
        a.all().filterIsInstance<SeekBar>().single().progress = 30
        assertTrue(a.getString(R.string.ui_transparency_percent, 30) in a.texts())
        a.view(R.string.ui_emoji_meaning_before_insert).performClick()
        a.view(R.string.ui_emoji_different_meaning).performClick()
        with(UserSettings(app)) {
            assertEquals(ExplanationLanguage.EN, language)
            assertEquals(ExplanationMode.CONTEXT, explanationMode)
            assertFalse(automaticBubble)
            assertEquals(8, cardTextSize)
            assertEquals(30, cardTransparency)
            assertFalse(emojiMeaningPreview || emojiContextWarnings)
        }
    }

    // ---- chat apps list ----

    @Test fun chatAppsStatusWindowTestsAllowRemainingAndSnapchatOpenChats() {
        install("com.whatsapp"); install("com.discord")
        install("org.telegram.messenger", enabled = false)
        install("com.snapchat.android", version = "13.20.0.41")
        val a = start()
        val settings = UserSettings(app)
        assertEquals(listOf(a.getString(R.string.ui_installed), a.getString(R.string.ui_permission_missing)), a.status("WhatsApp"))
        assertEquals(a.getString(R.string.ui_installed_disabled), a.status("Telegram")[0])
        assertEquals(a.getString(R.string.ui_not_installed), a.status("Viber")[0])
        // A disabled app only tells its status.
        a.row("Telegram").performClick()
        assertEquals(a.getString(R.string.ui_installed_disabled), shadowOf(ShadowDialog.getLatestDialog() as PlatformDialog).message)
        // Window-reading test: allow, then withdraw through the confirmation.
        a.row("WhatsApp").performClick()
        press(PlatformDialog.BUTTON_POSITIVE)
        assertTrue(settings.windowReadingAllowed("com.whatsapp"))
        assertEquals(a.getString(R.string.ui_test_allowed), a.status("WhatsApp")[1])
        a.row("WhatsApp").performClick()
        press(PlatformDialog.BUTTON_NEGATIVE)
        press(PlatformDialog.BUTTON_POSITIVE)
        assertFalse(settings.windowReadingAllowed("com.whatsapp"))
        // Snapchat's row opens its options; the open-chats switch allows all open chats.
        a.row("Snapchat").performClick()
        a.view(R.string.ui_all_open_snapchat).performClick(); idle()
        assertTrue(settings.snapchatOpenChats)
        assertEquals(a.getString(R.string.ui_open_chat_allowed), a.status("Snapchat")[1])
        // "Allow remaining" grants every installed, enabled app at once and then disappears.
        a.click(R.string.ui_allow_remaining_tests)
        press(PlatformDialog.BUTTON_POSITIVE)
        assertTrue(listOf("com.whatsapp", "com.discord", "com.snapchat.android").all(settings::windowReadingAllowed))
        assertFalse(settings.windowReadingAllowed("org.telegram.messenger"))
        assertFalse(a.getString(R.string.ui_allow_remaining_tests) in a.texts())
    }

    // ---- fixture app card ----

    @Test fun fixtureCardLinksChatChangesScopeFiltersAndRemovesChats() {
        val fixture = "com.example.slang.fixture"
        install(fixture)
        val a = start()
        assertTrue(a.getString(R.string.ui_fixture) in a.texts())
        a.click(R.string.ui_change_chat_scope)
        assertEquals(a.getString(R.string.ui_link_chat_first), ShadowToast.getTextOfLatestToast())
        a.click(R.string.ui_add_open_chat)
        assertEquals(fixture, UserSettings(app).pendingPackage)
        assertEquals(fixture, shadowOf(a).nextStartedActivity.component?.packageName)
        // The service then binds a chat in the fixture app; two saved chats come back here.
        val profile = TrustedChatAdapters(true).forPackage(fixture)!!.profile
        UserSettings(app).save(AppRule(fixture, ChatMode.SELECTED, profile, setOf("Anna", "Mari"), mapOf("k:1" to "Anna", "k:2" to "Mari")))
        controller.pause().resume(); idle()
        assertTrue(a.getString(R.string.ui_selected_chat_count, 2) in a.texts())
        a.all().filterIsInstance<EditText>().first { it.hint == a.getString(R.string.ui_search_saved_chats) }.setText("MAR")
        assertFalse(a.getString(R.string.ui_remove_chat, "Anna", "1") in a.texts())
        a.click(a.getString(R.string.ui_remove_chat, "Mari", "2"))
        assertEquals(mapOf("k:1" to "Anna"), UserSettings(app).rule(fixture).selectedContacts)
        a.click(R.string.ui_change_chat_scope)
        shadowOf(ShadowDialog.getLatestDialog() as PlatformDialog).clickOnItem(ChatMode.ALL.ordinal); idle()
        assertEquals(ChatMode.ALL, UserSettings(app).rule(fixture).mode)
        assertTrue(a.getString(R.string.ui_all_open_chats) in a.texts())
    }

    // ---- manual analyser ----

    @Test fun manualAnalyserShowsMainMeaningsAndPossibleMeanings() {
        val a = start()
        val input = a.findViewById<EditText>(R.id.manual_input)
        input.setText("Bro is cooked fr")
        a.click(R.string.ui_show_main_meanings)
        val result = a.findViewById<TextView>(R.id.manual_result)
        assertTrue(result.text.toString(), "cooked → " in result.text)
        result.performClick()
        val dialog = ShadowDialog.getLatestDialog() as PlatformDialog
        assertEquals(a.getString(R.string.ui_possible_meanings), shadowOf(dialog).title)
        assertTrue("küpsetatud" in shadowOf(dialog).message)
        // A text without slang says so and leaves no dialog of the earlier meanings.
        input.setText("Tere hommikust")
        a.click(R.string.ui_show_main_meanings)
        assertEquals(a.getString(R.string.ui_no_terms), result.text.toString())
        assertFalse(result.hasOnClickListeners())
    }

    // ---- sample card, writing help, reply helper ----

    @Test fun sampleCardWritingHelpAndReplyHelper() {
        val a = start()
        assertEquals("cooked", a.findViewById<TextView>(R.id.demo_term).text.toString())
        assertTrue("läbi, kadunud" in a.findViewById<TextView>(R.id.demo_explanation_summary).text)
        // Writing help: switched on, "ma ei tea" is offered as "idk", and "use" puts it in the draft.
        a.view(R.string.ui_offer_writing_help).performClick()
        assertTrue(UserSettings(app).writingHelpEnabled)
        val draft = a.all().filterIsInstance<EditText>().first { it.hint == a.getString(R.string.ui_write_draft) }
        draft.setText("ma ei tea")
        assertTrue("idk" in a.texts())
        a.click(R.string.ui_use_suggestion)
        assertEquals("idk", draft.text.toString())
        // Reply helper: the dialog suggests a rewrite and copies it, and says so when nothing changes.
        a.view(R.string.reply_enable).performClick()
        a.click(R.string.reply_write)
        val dialog = ShadowDialog.getLatestDialog() as CompatDialog
        val body = dialog.window!!.decorView
        val query = body.all().filterIsInstance<EditText>().single()
        query.setText("ma olen kohe tagasi")
        body.click(a.getString(R.string.reply_suggest))
        assertTrue("brb" in body.texts())
        body.click(a.getString(R.string.reply_copy))
        assertEquals("brb", a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals(a.getString(R.string.reply_done), ShadowToast.getTextOfLatestToast())
        query.setText("hello")
        body.click(a.getString(R.string.reply_suggest))
        assertTrue(a.getString(R.string.reply_none) in body.texts())
        assertFalse(body.view(a.getString(R.string.reply_copy)).isEnabled)
    }

    // ---- design import, live design editor and skins ----

    @Test fun designImportFromDocumentAndLiveDesignApplyChangeRowsAndSkin() {
        File(app.noBackupFilesDir, "owner-import").apply { parentFile!!.mkdirs(); writeText("") }
        val a = start()
        val prefs = app.getSharedPreferences("permission_design", Context.MODE_PRIVATE)
        val document = design("paper", "#AA0000")
        val uri = Uri.parse("content://test.documents/design.json")
        shadowOf(app.contentResolver).registerInputStream(uri, document.byteInputStream())
        a.click(R.string.ui_import_design)
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The document is read on a worker thread, which then posts back to the screen.
        val deadline = System.currentTimeMillis() + 5000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
        assertEquals(document, prefs.getString("document", null))
        assertEquals(a.getString(R.string.ui_design_imported), ShadowToast.getTextOfLatestToast())
        assertEquals(0xFFAA0000.toInt(), a.view("Snapchat").currentTextColor)
        assertEquals(R.style.YoPaper, YoSkin.style(a))
        assertEquals(a.getColor(R.color.paper_accent), SlgTheme.color(a, R.color.slg_accent))
        // The live design editor (debuggable builds) leaves its design in a file and returns here.
        a.click(R.string.ui_edit_design)
        assertEquals(DesignPreviewActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        val live = design("b", "#00AA00")
        File(a.filesDir, "yo-live-design.json").writeText(live)
        controller.newIntent(Intent(a, ServiceSettingsActivity::class.java).putExtra("yo_apply_live_design", true)); idle()
        assertEquals(live, prefs.getString("document", null))
        assertEquals(R.style.YoBlue, YoSkin.style(a))
        assertFalse(File(a.filesDir, "yo-live-design.json").exists() || File(a.filesDir, "yo-live-design.applying").exists())
    }

    @Test fun designParsingLimits() {
        val good = design("pastel", "#123456")
        assertEquals("pastel", PermissionDesign.parse("\uFEFF" + good, listOf("Snapchat")).palette)
        fun rejected(text: String) = runCatching { PermissionDesign.parse(text, listOf("Snapchat", "Viber")) }.isFailure
        assertTrue(rejected(good.replace("\"version\":1", "\"version\":\"1\"")))
        assertTrue(rejected(good.replace("#123456", "#123")))
        assertTrue(rejected(good.replace("\"rowGapDp\":8", "\"rowGapDp\":513")))
        assertTrue(rejected(JSONObject(good).apply { getJSONObject("apps").remove("viber") }.toString()))
        assertEquals("a", PermissionDesign.parse(design("neon", "#123456"), listOf("Snapchat")).palette)
        assertEquals(65536, PermissionDesign.readFile(ByteArray(65536) { 32 }.inputStream()).length)
        assertTrue(runCatching { PermissionDesign.readFile(ByteArray(65537) { 32 }.inputStream()) }.isFailure)
    }

    // ---- diagnostics ----

    @Test fun diagnosticsSavedToDocumentAndShared() {
        // As in a new process: events logged before the screen initializes the log, which then
        // loads the 60 saved in the last run; the report still holds the latest 60.
        ReflectionHelpers.setStaticField(WindowDiagnostics::class.java, "storage", null)
        ReflectionHelpers.getStaticField<MutableCollection<*>>(WindowDiagnostics::class.java, "events").clear()
        repeat(5) { WindowDiagnostics.add("before_initialize") }
        app.getSharedPreferences("window_diagnostics", Context.MODE_PRIVATE).edit()
            .putString("events", JSONArray(List(60) { JSONObject().put("stage", "saved") }).toString()).commit()
        val a = start()
        val uri = Uri.parse("content://test.documents/yo-diagnostika.json")
        val out = ByteArrayOutputStream()
        shadowOf(a.contentResolver).registerOutputStream(uri, out)
        a.click(R.string.ui_save_diagnostics)
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("yo-diagnostika.json", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)); idle()
        val saved = JSONObject(out.toString(Charsets.UTF_8))
        assertEquals("yo-diagnostics", saved.getString("format"))
        assertEquals("1.0", saved.getString("appVersion"))
        assertEquals(60, saved.getJSONArray("events").length())
        assertEquals(a.getString(R.string.ui_diagnostics_saved), ShadowToast.getTextOfLatestToast())
        // Share: the report dialog's send button opens the upload screen with the report.
        a.click(R.string.ui_share_diagnostics)
        press(PlatformDialog.BUTTON_POSITIVE)
        val upload = shadowOf(a).nextStartedActivity
        assertEquals(DiagnosticsUploadActivity::class.java.name, upload.component?.className)
        assertEquals("yo-diagnostics", JSONObject(upload.getStringExtra("yo_technical_report")!!).getString("format"))
    }

    // ---- helpers ----

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Presses a button of the dialog on top; its listener runs through the main looper. */
    private fun press(which: Int) {
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is PlatformDialog -> dialog.getButton(which)
            else -> (dialog as CompatDialog).getButton(which)
        }.performClick()
        idle()
    }

    /** Lists the service in the system's accessibility settings, as turning it on there does. */
    private fun systemService() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.example.slang/.AccessibilityTranslatorService")
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
    }

    /** With consent the notice is confirmed, the service switched on here and in the system. */
    private fun start(consent: Boolean = true): ServiceSettingsActivity {
        if (consent) {
            UserSettings(app).apply { confirmLiveNotice(); enabled = true }
            systemService()
        }
        controller = Robolectric.buildActivity(ServiceSettingsActivity::class.java).setup()
        idle()
        return controller.get()
    }

    /** Another app on the device, with a launcher entry. */
    private fun install(pkg: String, version: String = "1.0", enabled: Boolean = true) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg; versionName = version
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.enabled = enabled }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** The bundled default design with another palette and Snapchat name colour. */
    private fun design(palette: String, snapchatName: String): String =
        JSONObject(app.assets.open("yo-default-design.json").reader().readText()).apply {
            getJSONObject("apps").getJSONObject("snapchat").put("nameColor", snapchatName)
            put("preview", JSONObject().put("palette", palette))
        }.toString()

    private fun View.all(): List<View> = buildList {
        fun walk(v: View) { add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(this@all)
    }
    private fun View.texts() = all().filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }
    private fun View.view(text: String) = all().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }
    private fun View.click(text: String) { view(text).performClick(); idle() }

    private fun Activity.all() = window.decorView.all()
    private fun Activity.texts() = window.decorView.texts()
    private fun Activity.view(text: String) = window.decorView.view(text)
    private fun Activity.view(id: Int) = view(getString(id))
    private fun Activity.click(text: String) = window.decorView.click(text)
    private fun Activity.click(id: Int) = click(getString(id))
    /** The service card's state line. */
    private fun Activity.state() = texts().first { it.startsWith("✅") || it.startsWith("🔴") }
    /** A chat app's row, and its configuration and state texts. */
    private fun Activity.row(brand: String) = view(brand).parent as ViewGroup
    private fun Activity.status(brand: String) = (row(brand).getChildAt(2) as ViewGroup).texts()
}
