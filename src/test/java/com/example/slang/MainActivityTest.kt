/*
 * Exercises MainActivity's demo chat, settings panel, emoji picker, first-launch language chooser
 * and dictionary dialog through its real views under Robolectric. start selects the interface
 * language and builds the activity, and it must come first in each test, since controller and
 * every view helper read from that activity. Views are found by id or by shown text, and clicks go
 * through performClick or ClickableSpan.onClick. Each click is followed by idle, so posted work
 * has run before assertions. Expected strings are loaded from resources in a fixed locale:
 * Estonian for the screen and English for the translation card.
 */
package com.example.slang

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.slang.ScreensKit.all
import com.example.slang.ScreensKit.byText
import com.example.slang.ScreensKit.idle
import com.example.slang.ScreensKit.latestDialog
import com.example.slang.ScreensKit.root
import com.example.slang.ScreensKit.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The demo screen, driven through MainActivity's own views. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each read asks RuntimeEnvironment for the current application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller every time, so after recreate it yields the new activity
     * instance rather than the destroyed one.
     */
    private val activity get() = controller.get()

    // The interface language is chosen first (Estonian) unless a test is about the chooser.
    private fun start(language: String? = "et") {
        // A null language leaves the choice unset, which the chooser test needs to get the
        // first-launch dialog.
        language?.let { InterfaceLanguage.select(app, it) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    private val screen: View get() = activity.window.decorView
    /**
     * Returns null when no view has that id, which tests use to check that a card, panel or badge
     * is gone.
     */
    private fun <T : View> view(id: Int): T? = activity.findViewById(id)
    private fun click(id: Int) { activity.findViewById<View>(id).performClick(); idle() }
    private fun click(root: View, label: String) { root.byText(label).performClick(); idle() }
    private fun back() { activity.onBackPressedDispatcher.onBackPressed(); idle() }
    private fun bubble(text: String) = screen.byText(text)
    private fun summary() = view<TextView>(R.id.demo_explanation_summary)!!.text.toString()
    private fun term() = view<TextView>(R.id.demo_term)?.text?.toString()
    // Strings as the Estonian screen and the English card show them, whatever the test JVM's locale.
    private fun string(tag: String, id: Int, vararg args: Any): String = app.createConfigurationContext(
        Configuration(app.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) }).getString(id, *args)
    private fun et(id: Int) = string("et", id)
    private fun en(id: Int, vararg args: Any) = string("en", id, *args)

    // Taps a highlighted term in a bubble the way LinkMovementMethod would: through its ClickableSpan.
    private fun tap(bubble: TextView, term: String) {
        val text = bubble.text as Spanned
        text.getSpans(0, text.length, ClickableSpan::class.java)
            .first { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == term }.onClick(bubble)
        idle()
    }

    /**
     * Turns each span of the given type into its start until end range; as a set, span order and
     * duplicates do not matter.
     */
    private fun ranges(text: Spanned, type: Class<*>) =
        text.getSpans(0, text.length, type).map { text.getSpanStart(it) until text.getSpanEnd(it) }.toSet()

    @Test fun demoChatCardAlternativesCloseBadgeAndAutoToggle() {
        start()
        // The incoming bubble carries a badge span and a tap target over exactly each matched term.
        val first = bubble("Bro is cooked fr 💀")
        val spanned = first.text as Spanned
        // indexOf takes the first occurrence, e.g. "fr" starts at 14 and gives 14 until 16, and
        // the two-unit skull at 17 gives 17 until 19.
        val expected = listOf("Bro", "cooked", "fr", "💀").map { spanned.indexOf(it).let { s -> s until s + it.length } }.toSet()
        assertEquals(expected, ranges(spanned, SlangBadgeSpan::class.java))
        assertEquals(expected, ranges(spanned, ClickableSpan::class.java))
        tap(first, "Bro")
        assertEquals("bro", term())
        tap(bubble("Bro is cooked fr 💀"), "cooked")
        assertEquals("cooked", term())
        // In the exam sentence "bro" votes for the general sense; the food sense is only an alternative.
        assertTrue(summary().contains("done for, in big trouble"))
        assertFalse(summary().contains("ready to eat"))
        // The count label is formatted in English, the card's language, with 2 for the two other
        // senses.
        assertEquals(en(R.string.ui_other_meanings_count, 2), view<TextView>(R.id.demo_alternatives)!!.text.toString())
        click(R.id.demo_alternatives)
        assertEquals(en(R.string.ui_hide_alternatives_visual), view<TextView>(R.id.demo_alternatives)!!.text.toString())
        // Expanding lists the alternatives as numbered rows, and the food sense must appear as row
        // 2.
        assertTrue(screen.texts().any { it.startsWith("2.") && it.contains("cooked, ready to eat (food)") })
        click(R.id.demo_alternatives)
        // Collapsing again removes every row mentioning the food sense.
        assertFalse(screen.texts().any { it.contains("ready to eat") })
        // Closing turns the card into the "SL · n" badge, n being every highlighted term in the chat.
        click(R.id.demo_close_hint)
        assertNull(view(R.id.demo_translation_card))
        // Sums SlangBadgeSpan instances over every TextView holding spanned text; that total is
        // the number the badge must show.
        val badges = screen.all<TextView>().filter { it.text is Spanned }.sumOf { (it.text as Spanned).getSpans(0, it.text.length, SlangBadgeSpan::class.java).size }
        assertEquals("SL · $badges", view<TextView>(R.id.demo_open_hint)!!.text.toString())
        click(R.id.demo_open_hint)
        assertEquals("cooked", term())
        // Opening from the badge restores the last term and removes the badge itself.
        assertNull(view(R.id.demo_open_hint))
        // Auto/badge toggle: off shows only the badge, on brings the card back.
        click(R.id.demo_toggle_auto)
        assertNull(view(R.id.demo_translation_card))
        assertNotNull(view(R.id.demo_open_hint))
        // With automatic mode off, the toggle shows the Estonian short automatic-bubble label.
        assertEquals(et(R.string.ui_automatic_bubble_short), view<TextView>(R.id.demo_toggle_auto)!!.text.toString())
        click(R.id.demo_toggle_auto)
        assertNotNull(view(R.id.demo_translation_card))
    }

    @Test fun dinnerSampleExplainsTheFoodSense() {
        start()
        click(R.id.demo_sample_dinner)
        assertEquals("cooked", term())
        // The card names the food sense under its English heading for the meaning chosen by this
        // sentence.
        assertTrue(summary(), summary().contains("In this sentence:\n🇬🇧  cooked, ready to eat (food)"))
    }

    @Test fun ownExampleIsAnalysedAndBlankIgnored() {
        start()
        val input = view<EditText>(R.id.demo_input)!!
        input.setText("   ")
        val before = screen.texts()
        click(R.id.demo_add_example)
        // A whitespace-only input adds nothing: every visible text is the same as before the
        // click.
        assertEquals(before, screen.texts())
        view<EditText>(R.id.demo_input)!!.setText("My steak is cooked")
        click(R.id.demo_add_example)
        assertTrue(bubble("My steak is cooked").text is Spanned)
        // A successful add empties the input box.
        assertEquals("", view<EditText>(R.id.demo_input)!!.text.toString())
        // The card explains the typed sentence, where "steak" votes for the food sense.
        assertEquals("cooked", term())
        assertTrue(summary().contains("cooked, ready to eat (food)"))
    }

    @Test fun emojiPickerPreviewsInsertsAndCaps() {
        start()
        val input = view<EditText>(R.id.demo_input)!!
        input.setText("lol that was so funny ")
        // The cursor sits at the end, so the text before it is the whole sentence the preview
        // weighs.
        input.setSelection(input.length())
        click(screen, et(R.string.ui_choose_emoji))
        val pickerDialog = latestDialog()
        // single fails unless the dialog holds exactly one EmojiPicker.
        val picker = pickerDialog.root.all<EmojiPicker>().single()
        click(picker, "😭")
        // Preview: every meaning, plus the sense the sentence before the cursor points to.
        val shown = picker.texts()
        assertTrue(shown.contains("tugev tunne: liigutatud või üle jõu käiv\n\nkurb, nutan\n\nnaeran pisarateni"))
        assertTrue(shown.contains("Võimalik teine tähendus selles lauses\nnaeran pisarateni"))
        click(picker, "Lisa emoji")
        assertEquals("lol that was so funny 😭", input.text.toString())
        // Inserting also dismisses the picker dialog.
        assertFalse(pickerDialog.isShowing)
        // 299 characters leave no room for a two-character emoji.
        input.setText("x".repeat(299))
        click(screen, et(R.string.ui_choose_emoji))
        val second = latestDialog().root.all<EmojiPicker>().single()
        click(second, "😭")
        click(second, "Lisa emoji")
        assertEquals(299, input.length())
        assertEquals(et(R.string.ui_sample_full), ShadowToast.getTextOfLatestToast())
    }

    @Test fun demoSettingsPanelChangesTheChat() {
        start()
        // idle after setSelection lets the spinner's selection listener run before the next step.
        fun choose(id: Int, position: Int) { view<Spinner>(id)!!.setSelection(position); idle() }
        click(R.id.open_demo_settings)
        choose(R.id.demo_language, 1) // Estonian
        choose(R.id.demo_meaning, 1) // context hint
        click(R.id.demo_permission_juri)
        // Back closes the settings panel, so its back-to-chat button is gone afterwards.
        back()
        assertNull(view(R.id.demo_back_chat))
        click(R.id.demo_contact_juri)
        assertEquals("cooked", term())
        // The Estonian card language and the context-hint meaning mode both show up in the
        // summary.
        assertTrue(summary(), summary().contains("läbi, kadunud") && summary().contains("Kontekstihinnang · Vihje selle näidislause põhjal."))
        // A contact that is not ticked shows nothing.
        click(R.id.demo_contact_mari_sport)
        assertTrue(screen.texts().contains(et(R.string.ui_demo_disallowed)))
        // All chats, without the automatic bubble: the badge shows, and the checkboxes are gone.
        click(R.id.open_demo_settings)
        // Position 1 of the scope spinner covers all chats, which removes the per-contact
        // checkboxes.
        choose(R.id.demo_scope, 1)
        assertNull(view(R.id.demo_permission_juri))
        click(R.id.demo_automatic)
        click(R.id.demo_back_chat)
        // With the automatic bubble off, the chat shows the badge instead of the card.
        assertNull(view(R.id.demo_translation_card))
        assertNotNull(view(R.id.demo_open_hint))
        // Turning the demo off pauses it.
        click(R.id.open_demo_settings)
        click(R.id.demo_enabled)
        back()
        // Disabling the demo replaces the chat with the paused notice and drops the badge.
        assertTrue(screen.texts().contains(et(R.string.ui_demo_paused)))
        assertNull(view(R.id.demo_open_hint))
    }

    @Test fun demoStateSurvivesRecreation() {
        start()
        click(R.id.demo_sample_dinner)
        click(R.id.demo_alternatives)
        click(R.id.open_demo_settings)
        // recreate destroys and rebuilds the activity; the checks below go through the new
        // instance via controller.
        controller.recreate()
        idle()
        // The settings panel comes back open, and back still closes it.
        assertNotNull(view(R.id.demo_back_chat))
        back()
        assertNotNull(bubble("The chicken is cooked."))
        assertTrue(summary().contains("In this sentence:"))
        // The expanded alternatives state also survives, shown by the hide label.
        assertEquals(en(R.string.ui_hide_alternatives_visual), view<TextView>(R.id.demo_alternatives)!!.text.toString())
    }

    @Test fun firstLaunchChooserSwitchesTheScreenToEnglish() {
        start(language = null)
        // With no stored language, the chooser opens at first launch over the screen, which still
        // shows Estonian labels.
        val chooser = latestDialog() as AlertDialog
        assertTrue(chooser.isShowing)
        assertTrue(chooser.root.texts().contains(et(R.string.ui_language_onboarding)))
        assertTrue(screen.texts().contains(et(R.string.ui_browse_slang)))
        val list = chooser.listView
        // performItemClick needs a row view, so one is taken from the adapter; item 1 must select
        // English.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        idle()
        assertEquals("en", InterfaceLanguage.selected(app))
        assertFalse(chooser.isShowing)
        // The screen is rebuilt in English without the activity being restarted by the test.
        assertTrue(screen.texts().contains(en(R.string.ui_browse_slang)))
        assertFalse(screen.texts().contains(et(R.string.ui_browse_slang)))
    }

    @Test fun dictionaryDialogSearchDetailsAndBack() {
        start()
        click(screen, et(R.string.ui_browse_slang))
        fun search(d: Dialog) = d.root.all<EditText>().single()
        fun list(d: Dialog) = d.root.all<ListView>().single()
        // Reads every adapter row as text, i.e. the rows left after filtering.
        fun rows(d: Dialog) = list(d).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
        val listDialog = latestDialog()
        // An empty query shows all 38 entries.
        assertEquals(38, rows(listDialog).size)
        // A meaning narrows the list too; nothing matching says so.
        search(listDialog).setText("zzzq")
        assertEquals(emptyList<String>(), rows(listDialog))
        assertTrue(listDialog.root.texts().contains(et(R.string.dictionary_no_matches)))
        // The query matches a meaning, not a term, yet narrows the list to one row.
        search(listDialog).setText("ausalt")
        assertEquals(listOf("ngl"), rows(listDialog))
        assertFalse(listDialog.root.texts().contains(et(R.string.dictionary_no_matches)))
        // Opening a row dismisses the list dialog and shows the details dialog with both
        // languages.
        list(listDialog).let { it.performItemClick(it.adapter.getView(0, null, it), 0, 0) }
        idle()
        val details = latestDialog() as AlertDialog
        assertFalse(listDialog.isShowing)
        assertTrue(details.root.texts().containsAll(listOf("ngl", "Eesti\nausalt öeldes\n\nEnglish\nnot gonna lie, honestly")))
        // The positive button returns to the list, which reopens with the earlier query and its
        // filtered rows.
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val again = latestDialog()
        assertTrue(again.isShowing)
        assertEquals("ausalt", search(again).text.toString())
        assertEquals(listOf("ngl"), rows(again))
    }

    @Test fun skinChangeRecoloursTheNextBuild() {
        start()
        assertEquals(app.getColor(R.color.slg_text), view<TextView>(R.id.brand_name)!!.currentTextColor)
        // commit writes at once, so the new palette is stored before the sample click rebuilds the
        // screen in blue colours.
        app.getSharedPreferences("permission_design", Context.MODE_PRIVATE).edit().putString("palette", "b").commit()
        click(R.id.demo_sample_exam)
        assertEquals(app.getColor(R.color.blue_text), view<TextView>(R.id.brand_name)!!.currentTextColor)
    }
}
