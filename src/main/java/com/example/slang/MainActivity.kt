/*
 * Builds the demo chat screen and rebuilds its whole view tree from scratch whenever state
 * changes. render() assembles a toolbar and navigation buttons, then either the chat or the
 * settings panel, and swaps them into a fresh ScrollView. Every click handler changes the shared
 * DemoSession or settingsOpen and then calls render again; render(true) keeps the scroll position.
 * The dictionary loaded in onCreate feeds the session, the analyzer that highlights terms in
 * incoming bubbles, and the emoji picker. Demo state is written to a nested Bundle on save and
 * replayed through the session's setters before the first render.
 */
package com.example.slang

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog

import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.materialswitch.MaterialSwitch

import kotlin.math.max
import kotlin.math.min

class MainActivity : InterfaceLanguageActivity() {
    /**
     * Chooses between the settings panel and the chat in render, drives whether the back callback
     * is enabled, and is saved under "settings".
     */
    private var settingsOpen = false
    /**
     * The ScrollView most recently set as content. render reads its scrollY before replacing it,
     * and it is null only before the first render, which then scrolls to 0.
     */
    private var scroll: ScrollView? = null
    /**
     * lateinit because its initial enabled flag must be read after restoreDemo has set
     * settingsOpen.
     */
    private lateinit var back: OnBackPressedCallback
    /**
     * Loaded once in onCreate and shared by the session, the analyzer, the dictionary browser and
     * the emoji picker, so all of them work from the same entries.
     */
    private lateinit var dictionary: List<SlangEntry>
    private lateinit var demo: DemoSession
    private lateinit var analyzer: SlangAnalyzer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order matters here: the dictionary must exist before demo and analyzer are built
        // from it, and all three must exist before restoreDemo and render read them.
        dictionary = AssetDictionaryRepository(this).entries()
        demo = DemoSession(dictionary)
        analyzer = SlangAnalyzer(dictionary)
        // The saved demo state is replayed before the back callback is built and before the first
        // render, so both see the restored settingsOpen.
        savedInstanceState?.getBundle("synthetic_demo")?.let(::restoreDemo)
        // The constructor argument is the initial enabled flag. A restored settings panel
        // therefore starts with back handling on, and render keeps the flag in sync afterwards.
        back = object : OnBackPressedCallback(settingsOpen) {
            // Back only closes the settings panel. While the chat is shown the callback is
            // disabled, so back falls through to the default handling.
            override fun handleOnBackPressed() { settingsOpen = false; render() }
        }
        onBackPressedDispatcher.addCallback(this, back)
        render()
    }

    /**
     * Rebuilds the entire view tree on every call. With preserveScroll false the new screen starts
     * at the top, which is used when switching screen or contact; true keeps the offset for
     * changes made in place.
     */
    private fun render(preserveScroll: Boolean = false) {
        // For example, if the user has scrolled 640px and taps a sample, render(true) reads 640
        // from the old ScrollView and the new one is scrolled back to 640.
        val oldY = if (preserveScroll) scroll?.scrollY ?: 0 else 0
        // Making the body focusable lets body.requestFocus() below place focus on the container
        // rather than on the freshly created input.
        val body = SlgTheme.column(this).apply { isFocusableInTouchMode = true }
        body.addView(toolbar())
        body.addView(SlgTheme.textButton(this, getString(R.string.ui_interface_language)).apply {
            setOnClickListener { showInterfaceLanguageChooser() }
        })
        body.addView(SlgTheme.button(this, getString(R.string.ui_browse_slang)).apply {
            setOnClickListener { showSlangDictionary(this@MainActivity, dictionary) }
        }, SlgTheme.margin(this, bottom = 8))
        // The edit-design button is added only when designEditorIntent returns an intent; a null
        // result leaves it out.
        designEditorIntent()?.let { intent -> body.addView(SlgTheme.button(this, getString(R.string.ui_edit_design)).apply {
            setOnClickListener { startActivity(intent) }
        }, SlgTheme.margin(this, bottom = 8)) }
        body.addView(SlgTheme.button(this, getString(R.string.ui_tester)).apply {
            setOnClickListener { startActivity(Intent(this@MainActivity, LogoTrialActivity::class.java)) }
        }, SlgTheme.margin(this, bottom = 8))
        if (settingsOpen) renderDemoSettings(body) else renderChat(body)
        // A new ScrollView with the same id replaces the old one each time. isFillViewport
        // stretches short content to the full screen height.
        val next = ScrollView(this).apply {
            id = R.id.demo_scroll
            isFillViewport = true
            addView(body)
        }
        scroll = next
        setContentView(next)
        // A focused input is kept in view together with its composer row
        SlgTheme.installWindow(this, next) { if (it.id == R.id.demo_input) it.parent as android.view.View else it }
        body.requestFocus()
        // The new view has not been laid out yet, so the saved offset is applied in a posted task
        // that runs after layout.
        next.post { next.scrollTo(0, oldY) }
        // Keeps the back callback matching the panel just drawn.
        back.isEnabled = settingsOpen
    }

    /**
     * A single row holding the logo, the brand name, a muted DEMO tag and a square button that
     * switches between chat and settings.
     */
    private fun toolbar(): android.view.View = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(SlgTheme.dp(this@MainActivity,18), SlgTheme.dp(this@MainActivity,12), SlgTheme.dp(this@MainActivity,18), SlgTheme.dp(this@MainActivity,10))
        addView(YoSlgLogoView(this@MainActivity), LinearLayout.LayoutParams(SlgTheme.dp(this@MainActivity,86), SlgTheme.dp(this@MainActivity,36)))
        addView(SlgTheme.text(this@MainActivity, "Young Slang", 18f, bold = true).apply { id = R.id.brand_name }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = SlgTheme.dp(this@MainActivity,9) })
        addView(SlgTheme.text(this@MainActivity, "DEMO", 10f, R.color.slg_muted).apply { letterSpacing = .1f }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = SlgTheme.dp(this@MainActivity,10) })
        addView(ImageButton(this@MainActivity).apply {
            id = R.id.open_demo_settings
            setImageResource(R.drawable.ic_tune)
            imageTintList = ColorStateList.valueOf(SlgTheme.color(this@MainActivity,R.color.slg_text))
            background = SlgTheme.background(this@MainActivity,R.color.slg_surface,12,true)
            setPadding(SlgTheme.dp(this@MainActivity,11),SlgTheme.dp(this@MainActivity,11),SlgTheme.dp(this@MainActivity,11),SlgTheme.dp(this@MainActivity,11))
            // The description names what a tap will do next: go back to the chat while the
            // settings are open, otherwise open the settings.
            contentDescription = getString(if (settingsOpen) R.string.ui_back_chat else R.string.ui_demo_settings)
            // Calls render() without arguments, so switching panels always starts at the top.
            setOnClickListener { settingsOpen = !settingsOpen; render() }
        }, LinearLayout.LayoutParams(SlgTheme.dp(this@MainActivity,44), SlgTheme.dp(this@MainActivity,44)))
    }

    /**
     * Adds, in this order: contact tabs, a contact header, the sample messages, an explanation or
     * badge or status line, the sample chips, the composer, the emoji button, the auto-mode footer
     * and the real-chats button.
     */
    private fun renderChat(body: LinearLayout) {
        body.addView(LinearLayout(this).apply {
            setPadding(SlgTheme.dp(this@MainActivity,16), 0, SlgTheme.dp(this@MainActivity,16), SlgTheme.dp(this@MainActivity,12))
            // One equal-width tab per DemoContact. The current contact keeps the filled selected
            // style, and the others are made transparent with muted text.
            DemoContact.entries.forEach { contact -> addView(SlgTheme.button(this@MainActivity, contact.label, selected = demo.contact == contact).apply {
                id = contactId(contact); strokeWidth = 0
                if (demo.contact != contact) backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                setTextColor(SlgTheme.color(this@MainActivity,if(demo.contact==contact)R.color.slg_text else R.color.slg_muted))
                setPadding(SlgTheme.dp(this@MainActivity,5),SlgTheme.dp(this@MainActivity,6),SlgTheme.dp(this@MainActivity,5),SlgTheme.dp(this@MainActivity,6))
                // Switching contact re-renders from the top.
                setOnClickListener { demo.switchContact(contact); render() }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = SlgTheme.dp(this@MainActivity,4) }) }
        })
        body.addView(SlgTheme.divider(this))
        body.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(SlgTheme.dp(this@MainActivity,18), SlgTheme.dp(this@MainActivity,12), SlgTheme.dp(this@MainActivity,18), SlgTheme.dp(this@MainActivity,12))
            setBackgroundColor(SlgTheme.color(this@MainActivity,R.color.slg_surface))
            // The avatar shows the first character of nameLabel; take(1) yields an empty string
            // rather than throwing when the name is empty.
            addView(SlgTheme.text(this@MainActivity, demo.contact.nameLabel.take(1), 16f, R.color.slg_accent, bold = true).apply { gravity = Gravity.CENTER; background = SlgTheme.background(this@MainActivity,R.color.slg_soft,25) }, LinearLayout.LayoutParams(SlgTheme.dp(this@MainActivity,38), SlgTheme.dp(this@MainActivity,38)))
            addView(SlgTheme.column(this@MainActivity).apply {
                addView(SlgTheme.text(this@MainActivity, demo.contact.nameLabel, 16f, bold = true).apply { id = R.id.demo_contact_name })
                // Paused is checked first, so a disabled demo reads as paused even when the chat
                // is permitted. The dot colour depends only on permitted().
                addView(SlgTheme.text(this@MainActivity, "●  " + getString(when{!demo.enabled->R.string.ui_paused; demo.permitted()->R.string.ui_demo_on; else->R.string.ui_demo_off}), 11f, if(demo.permitted())R.color.slg_accent else R.color.slg_muted).apply { id = R.id.demo_status })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = SlgTheme.dp(this@MainActivity,10) })
        })
        body.addView(SlgTheme.divider(this))
        body.addView(SlgTheme.column(this).apply {
            setPadding(SlgTheme.dp(this@MainActivity,16), SlgTheme.dp(this@MainActivity,14), SlgTheme.dp(this@MainActivity,16), SlgTheme.dp(this@MainActivity,10))
            addView(SlgTheme.text(this@MainActivity, getString(R.string.ui_sample_today), 11f, R.color.slg_muted).apply { gravity = Gravity.CENTER }, SlgTheme.margin(this@MainActivity,bottom=10))
            // The message index is passed on because it is used both to locate a tapped occurrence
            // and to build the fake timestamp.
            demo.messages().forEachIndexed { i, message -> addView(messageBubble(message,i), SlgTheme.margin(this@MainActivity,bottom=10)) }
        })
        // Computed once and handed to the explanation card.
        val matches = demo.matches()
        // Three outcomes are possible: the full explanation card, otherwise the badge button,
        // otherwise a muted line saying why nothing is shown.
        if (demo.explanationVisible()) {
            // toggleAlternatives takes no argument, so it is called only when the requested state
            // it differs from demo.expanded.
            body.addView(ExplanationCardView(this, matches, demo.language, demo.mode, demo.selectedTerm, demo.expanded, isServiceOverlay = false, canDisplay = { demo.explanationVisible() },
                onClose = { demo.closeHint(); render(true) },
                onExpanded = { if (demo.expanded != it) demo.toggleAlternatives() }), LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply { setMargins(SlgTheme.dp(this@MainActivity,16),0,SlgTheme.dp(this@MainActivity,16),SlgTheme.dp(this@MainActivity,12)) })
        } else if (demo.badgeVisible()) {
            body.addView(LinearLayout(this).apply {
                gravity = Gravity.END
                setPadding(SlgTheme.dp(this@MainActivity,16),0,SlgTheme.dp(this@MainActivity,16),SlgTheme.dp(this@MainActivity,12))
                // The badge counts occurrences; for example, three found terms give the label "SL
                // · 3". Tapping it opens the hint while keeping the scroll position.
                addView(SlgTheme.button(this@MainActivity,"SL · ${demo.occurrences().size}",primary=true).apply { id=R.id.demo_open_hint; contentDescription=getString(R.string.ui_open_demo_hint); setOnClickListener { demo.openHint(); render(true) } })
            })
        } else body.addView(SlgTheme.text(this, getString(when{!demo.enabled->R.string.ui_demo_paused; !demo.permitted()->R.string.ui_demo_disallowed; else->R.string.ui_demo_no_terms }),12f,R.color.slg_muted).apply { gravity=Gravity.CENTER; setPadding(SlgTheme.dp(this@MainActivity,18),SlgTheme.dp(this@MainActivity,8),SlgTheme.dp(this@MainActivity,18),SlgTheme.dp(this@MainActivity,12)) })
        body.addView(LinearLayout(this).apply {
            setPadding(SlgTheme.dp(this@MainActivity,16),0,SlgTheme.dp(this@MainActivity,16),SlgTheme.dp(this@MainActivity,12))
            // One chip per DemoSample. The exhaustive when maps each sample to a fixed view id, so
            // a new sample cannot be added without an id.
            DemoSample.entries.forEach { sample -> addView(SlgTheme.button(this@MainActivity,sample.label,selected=demo.sample==sample).apply {
                id=when(sample){DemoSample.EXAM->R.id.demo_sample_exam;DemoSample.DINNER->R.id.demo_sample_dinner;DemoSample.LAUGH->R.id.demo_sample_laugh}
                cornerRadius=SlgTheme.dp(this@MainActivity,22);textSize=11f;setPadding(SlgTheme.dp(this@MainActivity,6),SlgTheme.dp(this@MainActivity,6),SlgTheme.dp(this@MainActivity,6),SlgTheme.dp(this@MainActivity,6)); setOnClickListener { demo.switchSample(sample); render(true) }
            }, LinearLayout.LayoutParams(0,WRAP_CONTENT,1f).apply{marginEnd=SlgTheme.dp(this@MainActivity,5)}) }
        })
        body.addView(SlgTheme.divider(this))
        // The composer row sits on the surface colour and holds the input and the add button side
        // by side.
        val composer = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(SlgTheme.dp(this@MainActivity,16), SlgTheme.dp(this@MainActivity,10), SlgTheme.dp(this@MainActivity,16), SlgTheme.dp(this@MainActivity,10))
            setBackgroundColor(SlgTheme.color(this@MainActivity,R.color.slg_surface))
        }
        val input = EditText(this).apply {
            // isSaveEnabled is false, so the framework does not restore this field; its text comes
            // only from demo.draft. The length filter caps typed text at 300 characters, the same
            // limit the emoji insertion checks by hand.
            id=R.id.demo_input; hint=getString(R.string.ui_try_sentence); contentDescription=getString(R.string.ui_write_sample); textSize=14f;maxLines=3;minHeight=SlgTheme.dp(this@MainActivity,48);isSaveEnabled=false;inputType=InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // setText runs before the watcher below is attached, so restoring the draft does not
            // echo back into demo.draft. The cursor is then placed at the end.
            setTextColor(SlgTheme.color(this@MainActivity,R.color.slg_text));setHintTextColor(SlgTheme.color(this@MainActivity,R.color.slg_muted));background=SlgTheme.background(this@MainActivity,R.color.slg_bg,12,true);setPadding(SlgTheme.dp(this@MainActivity,11),SlgTheme.dp(this@MainActivity,9),SlgTheme.dp(this@MainActivity,11),SlgTheme.dp(this@MainActivity,9)); filters=arrayOf(InputFilter.LengthFilter(300)); setText(demo.draft); setSelection(text.length)
            // Every edit is copied into demo.draft, because the EditText is discarded on the next
            // rebuild and only the session keeps the text.
            addTextChangedListener(object:TextWatcher{override fun beforeTextChanged(s:CharSequence?,start:Int,count:Int,after:Int){};override fun onTextChanged(s:CharSequence?,start:Int,before:Int,count:Int){demo.draft=s?.toString().orEmpty()};override fun afterTextChanged(s:Editable?){}})
        }
        composer.addView(input, LinearLayout.LayoutParams(0,WRAP_CONTENT,1f))
        composer.addView(SlgTheme.button(this,getString(R.string.ui_add_sample),primary=true).apply {
            id=R.id.demo_add_example
            // The keyboard is hidden before render replaces the input, while the old field's
            // window token is still attached.
            setOnClickListener { demo.submitExample(input.text.toString()); getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(input.windowToken,0); render(true) }
        }, LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT).apply{leftMargin=SlgTheme.dp(this@MainActivity,8)})
        body.addView(composer)
        body.addView(SlgTheme.textButton(this,getString(R.string.ui_choose_emoji)).apply {
            setOnClickListener {
                // The selection is captured when the button is tapped. A reversed selection such
                // as 12..5 becomes start 5, and a negative selectionStart is clamped to 0.
                val start = min(input.selectionStart, input.selectionEnd).coerceIn(0, input.length())
                // end is clamped to at least start and at most the text length, so the range
                // replaced later is always valid.
                val end = max(input.selectionStart, input.selectionEnd).coerceIn(start, input.length())
                // The dialog is created first so that the picker's callback can dismiss it.
                AlertDialog.Builder(this@MainActivity).setTitle(getString(R.string.ui_choose_emoji)).create().let { dialog ->
                    val picker = EmojiPicker(this@MainActivity, dictionary, UserSettings(this@MainActivity), {
                        // Supplies up to 90 characters on each side of the selection, clamped at
                        // the text bounds. For example, start 40 gives the characters 0..40 as the
                        // left context.
                        input.text.subSequence(max(0, start - 90), start).toString() to
                            input.text.subSequence(end, min(input.length(), end + 90)).toString()
                    }) { emoji ->
                        if (input.length() - (end - start) + emoji.length <= 300) {
                            // The insertion goes ahead only if the length after replacing the
                            // selection stays within 300. For example, 298 characters with nothing
                            // selected accept a 2-character emoji but not a 3-character one. The
                            // cursor is then placed after the inserted emoji.
                            input.text.replace(start, end, emoji); input.setSelection(start + emoji.length); dialog.dismiss()
                        } else Toast.makeText(this@MainActivity, getString(R.string.ui_sample_full), Toast.LENGTH_SHORT).show()
                    }
                    // The picker is wrapped in a ScrollView so that a long list scrolls inside the
                    // dialog.
                    dialog.setView(ScrollView(this@MainActivity).apply { addView(picker) })
                    dialog.show()
                }
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{setMargins(SlgTheme.dp(this@MainActivity,16),0,SlgTheme.dp(this@MainActivity,16),0)})
        body.addView(LinearLayout(this).apply {
            gravity=Gravity.CENTER_VERTICAL; setPadding(SlgTheme.dp(this@MainActivity,18),0,SlgTheme.dp(this@MainActivity,18),SlgTheme.dp(this@MainActivity,8))
            addView(SlgTheme.text(this@MainActivity,getString(R.string.ui_fictional_chats),11f,R.color.slg_muted),LinearLayout.LayoutParams(0,WRAP_CONTENT,1f))
            // The label names the other mode, and a tap flips demo.automatic while keeping the
            // scroll position.
            addView(SlgTheme.textButton(this@MainActivity,getString(if(demo.automatic)R.string.ui_show_badge else R.string.ui_automatic_bubble_short)).apply { id=R.id.demo_toggle_auto;textSize=11f; setOnClickListener { demo.useAutomatic(!demo.automatic); render(true) } })
        })
        body.addView(realConnectionButton(), LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{setMargins(SlgTheme.dp(this@MainActivity,16),0,SlgTheme.dp(this@MainActivity,16),SlgTheme.dp(this@MainActivity,16))})
    }

    /**
     * Own messages align to the end and others to the start; each bubble is sized to wrap its
     * content.
     */
    private fun messageBubble(message: DemoMessage, index: Int) = LinearLayout(this).apply {
        gravity = if (message.own) Gravity.END else Gravity.START
        addView(SlgTheme.column(this@MainActivity).apply {
            setPadding(SlgTheme.dp(this@MainActivity,13),SlgTheme.dp(this@MainActivity,10),SlgTheme.dp(this@MainActivity,13),SlgTheme.dp(this@MainActivity,6))
            background=SlgTheme.background(this@MainActivity,if(message.own)R.color.slg_own else R.color.slg_surface,17,!message.own)
            val text=SlgTheme.text(this@MainActivity,message.text,15f)
            // maxWidth leaves 70dp of the screen width free, so a bubble never spans the full
            // width.
            text.maxWidth=resources.displayMetrics.widthPixels-SlgTheme.dp(this@MainActivity,70)
            // Terms are highlighted only in incoming messages, and only when the session permits
            // the current chat.
            if(!message.own && demo.permitted()){
                val spannable=SpannableString(message.text)
                // The analyzer runs on the same string the SpannableString wraps, so match.start
                // and match.end index it directly. Each match gets a clickable span, which selects
                // that occurrence, and a badge span over the same range.
                analyzer.find(message.text).forEach { match ->
                    spannable.setSpan(object:ClickableSpan(){override fun onClick(widget:android.view.View){demo.chooseOccurrence(index,match.start,match.end);render(true)};override fun updateDrawState(ds:TextPaint){ds.isUnderlineText=false}},match.start,match.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(SlangBadgeSpan(),match.start,match.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // Without LinkMovementMethod the TextView would not pass taps to the
                // ClickableSpans.
                text.text=spannable; text.movementMethod=LinkMovementMethod.getInstance()
            }
            addView(text)
            // The fake time comes from the index: message 0 shows "14:21" and message 3 shows
            // "14:24".
            addView(SlgTheme.text(this@MainActivity,"14:"+(21+index)+if(message.own)getString(R.string.ui_you_suffix)else"",10f,R.color.slg_muted).apply{gravity=Gravity.END}, SlgTheme.margin(this@MainActivity,top=4))
        }, LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT))
    }

    /**
     * Builds the settings panel as one padded column. Most controls write to the session and
     * re-render in place.
     */
    private fun renderDemoSettings(body: LinearLayout) {
        val box = SlgTheme.column(this, 18)
        box.addView(SlgTheme.text(this,getString(R.string.ui_demo_options),18f,bold=true),SlgTheme.margin(this,bottom=8))
        box.addView(SlgTheme.text(this,getString(R.string.ui_demo_only),12f,R.color.slg_muted),SlgTheme.margin(this,bottom=12))
        toggle(box,getString(R.string.ui_demo_active),R.id.demo_enabled,{demo.enabled},{demo.enabled=it;render(true)})
        // The order of this list must match the order of the three labels below, because the
        // spinner position is used as an index into it.
        val languages=listOf(ExplanationLanguage.EN,ExplanationLanguage.ET,ExplanationLanguage.BOTH)
        choice(box,getString(R.string.ui_explanation_language),R.id.demo_language,listOf("\uD83C\uDDEC\uD83C\uDDE7  "+getString(R.string.ui_english),"\uD83C\uDDEA\uD83C\uDDEA  "+getString(R.string.ui_estonian),"\uD83C\uDDEA\uD83C\uDDEA \uD83C\uDDEC\uD83C\uDDE7  "+getString(R.string.ui_both_names)),{languages.indexOf(demo.language)},{demo.language=languages[it];render(true)})
        // Uses ordinal and entries directly, so the label order must follow the declaration order
        // of ExplanationMode.
        choice(box,getString(R.string.ui_meaning_mode),R.id.demo_meaning,listOf(getString(R.string.ui_general_meaning),getString(R.string.ui_context_hint),getString(R.string.ui_general_plus_context)),{demo.mode.ordinal},{demo.mode=ExplanationMode.entries[it];render(true)})
        toggle(box,getString(R.string.ui_automatic_bubble),R.id.demo_automatic,{demo.automatic},{demo.useAutomatic(it);render(true)})
        box.addView(SlgTheme.divider(this), SlgTheme.margin(this,top=10,bottom=12))
        // Position 0 means the selected chats only and position 1 means all demo chats.
        choice(box,getString(R.string.ui_demo_scope),R.id.demo_scope,listOf(getString(R.string.ui_selected_demo_chats),getString(R.string.ui_all_demo_chats)),{if(demo.allContacts)1 else 0},{demo.allContacts=it==1;render(true)})
        // The per-contact checkboxes appear only when the scope is limited to selected chats.
        if (!demo.allContacts) DemoContact.entries.forEach { contact -> box.addView(MaterialCheckBox(this).apply {
            id=when(contact){DemoContact.MARI_SCHOOL->R.id.demo_permission_mari_school;DemoContact.JURI->R.id.demo_permission_juri;DemoContact.MARI_SPORT->R.id.demo_permission_mari_sport}
            // A checkbox change updates the session without re-rendering, so the panel stays as it
            // is.
            text=contact.label; textSize=14f;minHeight=SlgTheme.dp(this@MainActivity,48);isChecked=demo.allowedContacts.contains(contact); setOnCheckedChangeListener { _,checked->demo.setContactAllowed(contact,checked) }
        }) }
        box.addView(SlgTheme.text(this,getString(R.string.ui_demo_name_note),11f,R.color.slg_muted),SlgTheme.margin(this,top=8,bottom=14))
        box.addView(SlgTheme.text(this, getString(R.string.ui_demo_context_note), 12f, R.color.slg_muted), SlgTheme.margin(this,bottom=12))
        // Returning to the chat calls render() without arguments and so starts at the top.
        box.addView(SlgTheme.button(this,getString(R.string.ui_back_chat),primary=true).apply { id=R.id.demo_back_chat; setOnClickListener { settingsOpen=false; render() } }, SlgTheme.margin(this,bottom=10))
        box.addView(realConnectionButton())
        body.addView(box)
    }

    /**
     * Used on both panels under the same id; only one panel is built at a time, so the id never
     * appears twice.
     */
    private fun realConnectionButton() = SlgTheme.button(this, getString(R.string.ui_phone_real_chats)).apply {
        id = R.id.open_service_settings
        setOnClickListener { startActivity(Intent(this@MainActivity, ServiceSettingsActivity::class.java)) }
    }

    /**
     * change runs only when the switch disagrees with the session, so a callback that restates the
     * current value does not trigger another rebuild.
     */
    private inline fun toggle(box: LinearLayout, label: String, viewId: Int, crossinline selected: () -> Boolean, crossinline change: (Boolean) -> Unit) {
        box.addView(MaterialSwitch(this).apply { id=viewId;text=label;textSize=14f;minHeight=SlgTheme.dp(this@MainActivity,52);isChecked=selected();setOnCheckedChangeListener{_,value->if(value!=selected())change(value)} }, SlgTheme.margin(this,bottom=12))
    }

    /**
     * A Spinner reports its initial selection once it is laid out. The position != selected()
     * guard stops that report from calling change and starting a render loop.
     */
    private inline fun choice(box: LinearLayout, label: String, viewId: Int, options: List<String>, crossinline selected: () -> Int, crossinline change: (Int) -> Unit) {
        box.addView(SlgTheme.text(this,label,12f,bold=true), SlgTheme.margin(this,bottom=6))
        box.addView(Spinner(this).apply {
            id=viewId;minimumHeight=SlgTheme.dp(this@MainActivity,52);background=SlgTheme.background(this@MainActivity,R.color.slg_surface,10,true)
            // The closed spinner view is restyled to wrap labels onto two lines in the theme's
            // text colour.
            adapter=object:ArrayAdapter<String>(this@MainActivity,android.R.layout.simple_spinner_dropdown_item,options){override fun getView(position:Int,convertView:android.view.View?,parent:android.view.ViewGroup)=super.getView(position,convertView,parent).also{(it as? TextView)?.apply{textSize=14f;isSingleLine=false;maxLines=2;setTextColor(SlgTheme.color(this@MainActivity,R.color.slg_text))}}}
            setSelection(selected());onItemSelectedListener=object:AdapterView.OnItemSelectedListener{override fun onItemSelected(parent:AdapterView<*>?,view:android.view.View?,position:Int,id:Long){if(position!=selected())change(position)};override fun onNothingSelected(parent:AdapterView<*>?){}}
        }, SlgTheme.margin(this,bottom=18))
    }
    private fun contactId(contact: DemoContact) = when(contact){DemoContact.MARI_SCHOOL->R.id.demo_contact_mari_school;DemoContact.JURI->R.id.demo_contact_juri;DemoContact.MARI_SPORT->R.id.demo_contact_mari_sport}
    /**
     * Enums are stored by name, and the allowed contacts are stored as a list of names, all inside
     * one nested bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBundle("synthetic_demo", Bundle().apply {
            putString("contact",demo.contact.name); putString("sample",demo.sample.name); putString("language",demo.language.name); putString("mode",demo.mode.name)
            putBoolean("enabled",demo.enabled);putBoolean("automatic",demo.automatic);putBoolean("all",demo.allContacts);putBoolean("hint",demo.hintOpen);putBoolean("expanded",demo.expanded);putBoolean("settings",settingsOpen);putString("term",demo.selectedTerm)
            putStringArrayList("selected", ArrayList(demo.allowedContacts.map{it.name}))
        })
        super.onSaveInstanceState(outState)
    }

    /**
     * Each enum lookup is wrapped in runCatching, so a missing key (the !! throws) or an unknown
     * name (valueOf throws) leaves the session's current value in place.
     */
    private fun restoreDemo(saved: Bundle) {
        runCatching{demo.switchSample(DemoSample.valueOf(saved.getString("sample")!!))}
        runCatching{demo.switchContact(DemoContact.valueOf(saved.getString("contact")!!))}
        runCatching{demo.language=ExplanationLanguage.valueOf(saved.getString("language")!!)}
        runCatching{demo.mode=ExplanationMode.valueOf(saved.getString("mode")!!)}
        // A missing "enabled" key defaults to true, while a missing "all" key defaults to false.
        demo.enabled=saved.getBoolean("enabled",true);demo.allContacts=saved.getBoolean("all")
        // Every contact is set explicitly, so a missing list leaves all contacts disallowed.
        DemoContact.entries.forEach { demo.setContactAllowed(it,(saved.getStringArrayList("selected")?:emptyList()).contains(it.name)) }
        // A missing "automatic" key defaults to true, and a term is chosen only when one was
        // saved.
        demo.useAutomatic(saved.getBoolean("automatic",true)); saved.getString("term")?.let(demo::chooseTerm)
        // A missing "hint" key counts as open, so only an explicit false closes the hint. The
        // expanded flag is applied after that, so the visibility check sees the restored hint
        // state.
        if(!saved.getBoolean("hint",true)) demo.closeHint(); if(saved.getBoolean("expanded") && demo.explanationVisible()) demo.toggleAlternatives(); settingsOpen=saved.getBoolean("settings")
    }
}
