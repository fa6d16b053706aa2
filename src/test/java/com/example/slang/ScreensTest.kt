/*
 * Runs three screens under Robolectric with the Estonian interface: the app suggestion form, the
 * emoji dictionary and LogoTrialActivity, which carries most of the tests. Each test builds its
 * activity with start and acts on views found by shown text or by type. It then reads results from
 * stored preferences, the activity's started intents, the latest dialog or the latest toast.
 * sharedIntent unwraps the chooser intent a share produces. Several tests start a second instance
 * of the same activity to confirm that a choice or an edit persists through its preferences.
 */
package com.example.slang

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.IntentCompat
import com.example.slang.ScreensKit.all
import com.example.slang.ScreensKit.byText
import com.example.slang.ScreensKit.idle
import com.example.slang.ScreensKit.installLauncherApp
import com.example.slang.ScreensKit.latestDialog
import com.example.slang.ScreensKit.root
import com.example.slang.ScreensKit.texts
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The app suggestion form, the emoji dictionary and the tester screen. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before fun language() = InterfaceLanguage.select(app, "et")

    /**
     * setup runs the full launch sequence, so the returned activity is resumed and its views are
     * laid out.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    private val Activity.root: View get() = window.decorView

    /**
     * The !! fails the test when the extra is absent.
     */
    private fun Intent.uri(name: String): Uri = IntentCompat.getParcelableExtra(this, name, Uri::class.java)!!

    /** The intent wrapped by the chooser that activity started last. */
    private fun Activity.sharedIntent(): Intent {
        // nextStartedActivity consumes the intent, so each call sees the next one the activity
        // started.
        val chooser = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /** Whether root shows all of texts, in this order. */
    private fun shownInOrder(root: View, vararg texts: String) =
        texts.map(root.texts()::indexOf).let { -1 !in it && it == it.sorted() }

    @Test fun appSuggestionFiltersInstalledAppsSearchesStoreAndShares() {
        // Registers launcher apps so the search has installed apps to match.
        app.packageManager.installLauncherApp("org.telegram.messenger", "Telegram")
        app.packageManager.installLauncherApp("com.instagram.android", "Instagram")
        val screen = start(AppSuggestionActivity::class.java)
        val search = screen.root.byText(screen.getString(R.string.ui_search_installed_apps)) as EditText
        val share = screen.root.byText(screen.getString(R.string.ui_share_suggestion))
        val store = screen.root.byText(screen.getString(R.string.ui_search_play))
        // Share stays disabled until an app is named.
        assertFalse(share.isEnabled)

        // "gram" matches both apps, listed alphabetically; picking one fills the box and closes the list.
        search.setText("gram")
        assertTrue(shownInOrder(screen.root, "Instagram", "Telegram"))
        screen.root.byText("Telegram").performClick()
        assertEquals("Telegram", search.text.toString())
        assertFalse("Instagram" in screen.root.texts())
        (screen.root.byText(screen.getString(R.string.ui_region_optional)) as EditText).setText(" Eesti ")
        share.performClick()
        val send = screen.sharedIntent()
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text has a fixed first line, then the app and region lines.
        assertEquals("Yo SLG · suhtlusäpi soovitus\nÄpp: Telegram\nRiik või piirkond: Eesti", send.getStringExtra(Intent.EXTRA_TEXT))

        // No installed match: the hint and the store search with the trimmed query.
        search.setText(" Signal ")
        assertTrue(screen.getString(R.string.ui_no_installed_match) in screen.root.texts())
        store.performClick()
        val view = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://play.google.com/store/search?q=Signal&c=apps"), view.data)

        search.setText("  ")
        // A blank query disables share and hides the store button.
        assertFalse(share.isEnabled || store.isShown)
    }

    @Test fun emojiDictionarySearchesByEmojiOrName() {
        val screen = start(EmojiDictionaryActivity::class.java)
        val query = screen.root.all<EditText>().single()
        val list = screen.root.all<ListView>().single()
        fun rows() = List(list.adapter.count) { list.adapter.getView(it, null, list).texts() }
        // The count label is formatted with 40 for the unfiltered list.
        assertTrue(screen.getString(R.string.ui_emoji_count, 40) in screen.root.texts())

        // By Estonian or English name, case-insensitively; by emoji with or without the variation selector.
        query.setText("SÜDA")
        // substringBefore keeps just the emoji from each row's first text; the uppercase query
        // matches case-insensitively.
        assertEquals(listOf("😍", "❤️", "💔"), rows().map { it[0].substringBefore(" ") })
        // Each row shows two texts: the emoji with its Estonian name, then its English name.
        assertEquals(listOf("❤️  punane süda", "red heart"), rows()[1])
        assertTrue(screen.getString(R.string.ui_emoji_count, 3) in screen.root.texts())
        query.setText("Broken")
        assertEquals("💔  murtud süda", rows().single()[0])
        // The query lacks the variation selector, yet finds the heart listed with one.
        query.setText("❤")
        assertEquals("red heart", rows().single()[1])

        query.setText("zebra")
        assertEquals(0, list.adapter.count)
        assertTrue(screen.getString(R.string.ui_no_results) in screen.root.texts())
    }

    /**
     * getPreferences is keyed by the activity's class, so a second instance of the same activity
     * reads the same store.
     */
    private fun Activity.prefs() = getPreferences(Context.MODE_PRIVATE)

    @Test fun logoChoiceAnimatedLogoAndShare() {
        val screen = start(LogoTrialActivity::class.java)
        val motion = screen.root.all<WebView>().single()
        val share = screen.root.byText("Jaga logo eelistust")
        // The animated logo shows first, from the bundled page, and sharing waits for a choice.
        assertEquals("file:///android_asset/yo-motion.html", shadowOf(motion).lastLoadedUrl)
        assertTrue(motion.isShown)
        assertTrue(screen.root.byText("1/6").isShown)
        assertFalse(share.isEnabled)

        (screen.root.byText("2. Ümar jutumärk") as RadioButton).performClick()
        assertFalse(motion.isShown)
        assertEquals("2/6", screen.root.all<TextView>().first { it.text.endsWith("/6") }.text.toString())
        // The option labelled 2 is stored as 0.
        assertEquals(0, screen.prefs().getInt("logo_choice", -1))
        share.performClick()
        assertEquals("Yo SLG logo 2/6 · Ümar jutumärk", screen.sharedIntent().getStringExtra(Intent.EXTRA_TEXT))

        screen.root.byText("Vaata liikuvat logo uuesti").performClick()
        assertTrue(motion.isShown)
        // Replaying runs the page's play() script.
        assertEquals("play()", shadowOf(motion).lastEvaluatedJavascript)

        // The choice is restored on the next visit.
        val again = start(LogoTrialActivity::class.java)
        assertTrue((again.root.byText("2. Ümar jutumärk") as RadioButton).isChecked)
        assertTrue(again.root.byText("Jaga logo eelistust").isEnabled)
    }

    @Test fun suggestOwnLogoFromCameraOrFile() {
        val screen = start(LogoTrialActivity::class.java)
        fun choose(option: Int): Intent {
            screen.root.byText("Soovita enda tehtut").performClick()
            (latestDialog() as AlertDialog).listView.performItemClick(null, option, 0)
            idle()
            // peek leaves the intent in place so receiveResult can later deliver a result for it.
            return shadowOf(screen).peekNextStartedActivityForResult().intent
        }

        // Camera: the photo goes to a file of the app's own FileProvider, previewed and shared from there.
        val camera = choose(0)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.uri(MediaStore.EXTRA_OUTPUT)
        // The photo URI comes from the app's own FileProvider authority, and its file lives under
        // the cache's logo-suggestions directory.
        assertEquals("com.example.slang.logo-suggestions", photo.authority)
        val file = File(screen.cacheDir, "logo-suggestions/${photo.lastPathSegment}")
        // Writes a 60×40 JPEG where the camera would, so the preview has an image to load.
        ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", file)
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null)
        idle()
        val preview = latestDialog() as AlertDialog
        assertTrue("Sinu logokavand" in preview.root.texts())
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val send = screen.sharedIntent()
        assertEquals(photo, send.uri(Intent.EXTRA_STREAM))
        assertEquals("image/jpeg", send.type)
        // The share grants read access to the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A cancelled photo leaves no empty file behind.
        val cancelled = choose(0)
        val unused = File(screen.cacheDir, "logo-suggestions/${cancelled.uri(MediaStore.EXTRA_OUTPUT).lastPathSegment}")
        // The output file exists before any result; a cancelled result must delete it.
        assertTrue(unused.exists())
        shadowOf(screen).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        idle()
        assertFalse(unused.exists())

        // File: any image from the picker.
        val picker = choose(1)
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
    }

    @Test fun participationGatesReportReminderPermissionAndSnapchat() {
        val screen = start(LogoTrialActivity::class.java)
        val report = screen.root.byText("Vaata ja jaga diagnostikat")
        val participation = screen.root.all<CheckBox>().single()
        val snapchat = screen.root.byText("Ava Snapchati testvestlus")
        assertFalse(report.isEnabled)
        snapchat.performClick()
        // Without participation the Snapchat button only toasts and starts nothing.
        assertEquals("Märgi kõigepealt, et soovid testis osaleda.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)
        // The report link of a reminder does nothing for a non-participant.
        start(LogoTrialActivity::class.java, Intent(app, LogoTrialActivity::class.java).putExtra("open_test_diagnostics", true))
        assertNull(ShadowDialog.getLatestDialog())

        // Opting in: stored, report enabled, notification permission asked for the reminder.
        participation.performClick()
        assertTrue(screen.prefs().getBoolean("technical_test_participation_v1", false))
        assertTrue(report.isEnabled)
        // Opting in requests only the notification permission.
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        report.performClick()
        idle()
        val dialog = latestDialog() as AlertDialog
        assertTrue(dialog.root.texts().any { it.startsWith(screen.getString(R.string.yo_report_dest)) })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val upload = shadowOf(screen).nextStartedActivity
        // Confirming the report starts DiagnosticsUploadActivity with a non-empty report extra.
        assertEquals(DiagnosticsUploadActivity::class.java.name, upload.component!!.className)
        assertTrue(upload.getStringExtra("yo_technical_report")!!.isNotEmpty())

        // The reminder's intent opens the report for a participant.
        val reminded = start(LogoTrialActivity::class.java, Intent(app, LogoTrialActivity::class.java).putExtra("open_test_diagnostics", true))
        // Started after opting in, the same extra opens the report dialog at once.
        assertTrue(latestDialog().root.texts().contains(reminded.getString(R.string.yo_report_title)))

        // Once the package is installed, the button launches it.
        app.packageManager.installLauncherApp("com.snapchat.android", "Snapchat")
        snapchat.performClick()
        assertEquals("com.snapchat.android", shadowOf(screen).nextStartedActivity.component?.packageName)
    }

    @Test fun wordSampleFlipsOpensCardAndColours() {
        val screen = start(LogoTrialActivity::class.java)
        val flip = screen.root.all<InlineFlipView>().single()

        // The flip view alternates the original word and the five logos, one face per 2 s.
        fun faceAt(elapsed: Long): CharSequence? {
            // now is the time elapsed since the shared cycle epoch.
            val now = SystemClock.uptimeMillis() - LogoCandidates.cycleEpoch
            // Advances the main looper clock by the remaining milliseconds, so the epoch-relative
            // time reaches elapsed before drawing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - now))
            // Drawing sets the state description to the face shown at that moment.
            flip.draw(Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)))
            return flip.stateDescription
        }
        // Next whole 20 s boundary after now: 27 000 ms since the epoch gives (27 000 / 20 000 +
        // 1) × 20 000 = 40 000; the 20 s fit ten 2 s faces.
        val cycle = ((SystemClock.uptimeMillis() - LogoCandidates.cycleEpoch).coerceAtLeast(0) / 20_000 + 1) * 20_000
        // Each probe is 1 s into a 2 s slot: even slots show the word, odd slots the next logo.
        assertEquals("Originaaltekst", faceAt(cycle + 1_000))
        assertEquals("Logo 1/5", faceAt(cycle + 3_000))
        assertEquals("Originaaltekst", faceAt(cycle + 5_000))
        assertEquals("Logo 2/5", faceAt(cycle + 7_000))
        // Mid-flip the old face shrinks, then the new one grows back.
        with(LogoCycle.frameAt(2_100)) { assertEquals(LogoFace(null), face); assertEquals(0.5f, scaleY, 0.01f); assertTrue(animating) }
        with(LogoCycle.frameAt(2_200)) { assertEquals(LogoFace(0), face); assertEquals(0.5f, scaleY, 0.01f); assertEquals(0.133f, offsetY, 0.01f) }

        // Tapping the word opens its explanation card with the colour presets.
        flip.performClick()
        idle()
        val card = screen.root.all<ExplanationCardView>().single()
        assertTrue(card.texts().toString(), "cooked" in card.texts())
        val colours = screen.root.all<Spinner>().single()
        colours.setSelection(2)
        idle()
        // Spinner index 2 is stored as the colour preset and sets the card background to rgb 18,
        // 27, 56.
        assertEquals(2, screen.prefs().getInt("sample_card_colors", 0))
        assertEquals(Color.rgb(18, 27, 56), card.cardBackgroundColor.defaultColor)
        flip.performClick()
        // A second tap leaves one card on screen rather than adding another.
        assertEquals(1, screen.root.all<ExplanationCardView>().size)
    }

    @Test fun sectionEditorMovesBlocksAndEditsTexts() {
        val screen = start(LogoTrialActivity::class.java)
        screen.root.byText("Muuda plokke ja tekste").performClick()
        idle()
        latestDialog().root.byText("Logod: Üles").performClick()
        // Moving the logos section up stores the new order as comma-separated section names.
        assertEquals("DIAGNOSTICS,LOGOS,SAMPLE", screen.prefs().getString("section_order", null))
        assertTrue(shownInOrder(screen.root, "Vaata ja jaga diagnostikat", "Soovita enda tehtut", "Vajuta sõnaraamile, et näha tähendust."))

        latestDialog().root.byText("Sõnaraam ja selgitus: Muuda tekste").performClick()
        idle()
        val copy = latestDialog() as AlertDialog
        // The first EditText of the copy dialog holds the hint shown under the word sample.
        copy.root.all<EditText>().first().setText("Puuduta sõna!")
        copy.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue("Puuduta sõna!" in screen.root.texts())

        // Both survive a new visit.
        assertTrue(shownInOrder(start(LogoTrialActivity::class.java).root, "Vaata ja jaga diagnostikat", "Soovita enda tehtut", "Puuduta sõna!"))
    }
}
