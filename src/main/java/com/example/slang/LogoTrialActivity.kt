/*
 * Builds a single scrollable tester screen entirely in code, with a logo picker and animated
 * preview on top and three reorderable blocks below: participation and diagnostics, a tappable
 * slang word sample, and a logo gallery. Choices and edits are stored in the activity's private
 * preferences under keys such as logo_choice, section_order, sample_card_colors and
 * technical_test_participation_v1, and onCreate reads them back to restore the screen. Camera and
 * file-picker results come back through activity-result launchers into previewSubmission, which
 * decodes a downscaled preview and offers to share it. The WebView preview is kept in a field so
 * lifecycle callbacks can pause, resume and destroy it.
 */
package com.example.slang

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.view.isVisible
import androidx.core.view.plusAssign
import java.io.File
import java.io.IOException

/**
 * Screen for test participants; all state beyond the fields below lives in
 * getPreferences(MODE_PRIVATE), so every key used here is private to this activity.
 */
class LogoTrialActivity : SkinActivity() {
    /**
     * Content URI of the temp file handed to the camera; set just before launching, restored from
     * saved state after recreation, and cleared when the camera result arrives.
     */
    private var cameraImage: Uri? = null
    /**
     * Kept so onStart, onStop and onDestroy can drive the animated-logo WebView created in
     * onCreate.
     */
    private var motion: WebView? = null
    /**
     * Bitmap of the rendered sample word; kept here so onDestroy can recycle it.
     */
    private var sampleBitmap: Bitmap? = null
    private val handler = Handler(Looper.getMainLooper())
    private enum class Section(val title: String) {
        // Titles are shown as headings in the section editor dialog, while the enum names are what
        // section_order and the section_copy_ keys store.
        DIAGNOSTICS("Diagnostika ja osalemine"), SAMPLE("Sõnaraam ja selgitus"), LOGOS("Logod")
    }
    /**
     * Launcher registered at construction, as the result API requires; a granted notification
     * permission immediately lets the reminder post if it is due.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                TestDiagnosticsReminder.notifyIfReady(this)
            }
        }
    /**
     * The URI is read and the field cleared first, so a stale value never survives into the next
     * attempt. When no photo was taken, the empty temp file is deleted through the resolver.
     */
    private val takeLogoPhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = cameraImage
        cameraImage = null
        if (taken && uri != null) {
            previewSubmission(uri)
        } else if (uri != null) {
            contentResolver.delete(uri, null, null)
        }
    }
    /**
     * A cancelled picker delivers null and is ignored.
     */
    private val chooseLogoImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            previewSubmission(uri)
        }
    }

    /**
     * The WebView is destroyed and the sample bitmap recycled before the superclass teardown; the
     * field is nulled so nothing touches the recycled bitmap afterwards.
     */
    override fun onDestroy() {
        motion?.destroy()
        sampleBitmap?.recycle()
        sampleBitmap = null
        super.onDestroy()
    }


    /**
     * Resumes the animation only while the screen is visible; the matching pause is in onStop.
     */
    override fun onStart() { super.onStart(); motion?.onResume() }
    override fun onStop() { motion?.onPause(); super.onStop() }

    /**
     * Saves the pending camera URI so a process or configuration restart during capture can still
     * match the result in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("logo_camera_image", cameraImage?.toString())
        super.onSaveInstanceState(outState)
    }

    /**
     * Offers two sources. Index 0 creates a unique JPEG in the logo-suggestions cache folder and
     * exposes it through the FileProvider authority built from the package name; any other index
     * opens the picker for any image type.
     */
    private fun suggestLogo() {
        AlertDialog.Builder(this)
            .setTitle("Soovita enda tehtut")
            .setItems(arrayOf("Pildista", "Vali fail")) { _, option ->
                try {
                    if (option == 0) {
                        // mkdirs is harmless when the folder already exists; createTempFile gives
                        // each attempt its own file name.
                        val folder = File(cacheDir, "logo-suggestions").apply { mkdirs() }
                        val file = File.createTempFile("yo-logo-", ".jpg", folder)
                        val uri = FileProvider.getUriForFile(this, "$packageName.logo-suggestions", file)
                        // Stored before launch, because the result callback only receives a
                        // Boolean and must read the URI from this field.
                        cameraImage = uri
                        takeLogoPhoto.launch(uri)
                    } else {
                        chooseLogoImage.launch("image/*")
                    }
                } catch (_: ActivityNotFoundException) {
                    // If no camera app exists, the temp file just created is removed and the field
                    // reset, so the next callback finds nothing pending.
                    cameraImage?.let { contentResolver.delete(it, null, null) }
                    cameraImage = null
                    Toast.makeText(this, "Valitud rakendus pole saadaval.", Toast.LENGTH_SHORT).show()
                } catch (_: IOException) {
                    // Thrown by createTempFile; no URI was stored yet, so there is nothing to
                    // clean up.
                    Toast.makeText(this, "Pildi ajutist faili ei saanud luua.", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Loobu", null)
            .show()
    }

    /**
     * Decodes in two passes: first only the bounds, then the pixels with a power-of-two
     * inSampleSize chosen so the longest side is at most 1,200. Example: a 4000 px side gives 1,
     * then 2 (2000 still over), then 4 (1000), so the preview is one quarter size. Any exception
     * or null stream becomes a null bitmap and a toast.
     */
    private fun previewSubmission(uri: Uri) {
        val bitmap = runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            // If the bounds pass failed, outWidth and outHeight stay at -1, so the loop below
            // never runs and the sample size stays 1.
            val largestSide = maxOf(bounds.outWidth, bounds.outHeight)
            BitmapFactory.Options().apply {
                inSampleSize = 1
                while (largestSide / inSampleSize > 1_200) inSampleSize *= 2
            }.let { options -> contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } }
        }.getOrNull()
        if (bitmap == null) {
            Toast.makeText(this, "Pildi eelvaadet ei saanud avada.", Toast.LENGTH_SHORT).show()
            return
        }
        val image = ImageView(this).apply {
            setImageBitmap(bitmap)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Caps the preview height at 300 dp; adjustViewBounds keeps the aspect ratio inside
            // that limit.
            maxHeight = SlgTheme.dp(this@LogoTrialActivity, 300)
            contentDescription = "Sinu logokavand"
        }
        AlertDialog.Builder(this)
            .setTitle("Sinu logokavand")
            .setView(image)
            .setPositiveButton("Jaga pilti") { _, _ ->
                val share = Intent(Intent.ACTION_SEND).apply {
                    // Falls back to a generic image type when the resolver cannot name one.
                    type = contentResolver.getType(uri) ?: "image/*"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The URI is also set as ClipData, so the read-grant flag below applies to the
                    // receiving app through the chooser.
                    clipData = android.content.ClipData.newUri(contentResolver, "Yo SLG logokavand", uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(share, "Jaga Yo logokavandit"))
            }
            .setNegativeButton("Sulge", null)
            .show()
    }

    /**
     * Adds the participation controls to parent and returns the checkbox so onCreate can gate the
     * test-chat button on it. The diagnostics button and the checkbox both take their starting
     * state from technical_test_participation_v1.
     */
    private fun addDiagnostics(parent: LinearLayout): CheckBox {
        val settings = getPreferences(MODE_PRIVATE)
        val diagnostics = SlgTheme.button(this, "Vaata ja jaga diagnostikat").apply {
            // Viewing diagnostics is only possible after opting in; the checkbox listener below
            // keeps this in sync.
            isEnabled = settings.getBoolean("technical_test_participation_v1", false)
            setOnClickListener { previewDiagnostics() }
        }
        parent += diagnostics
        parent += SlgTheme.text(this, "Aita meil Yo SLG-d enne avaldamist paremaks teha. Google Play suletud testiks vajame vähemalt 12 testijat, kes jäävad testiga liitunuks 14 järjestikuseks päevaks.", 14f)
        parent.addView(
            SlgTheme.text(this, "Raportis on tööetappide ajad, vastete arv, võimalikud veakoodid, Yo versioon, telefoni mudel ja Androidi versioon. Yo otsib lubatud vestluses seadmesiseselt vasteid enda slängisõnastikust. Raportis ei ole sõnumitekste, ekraanipilte ega kontakte. Saad raporti enne saatmist üle vaadata.", 14f),
            SlgTheme.margin(this, 8)
        )
        parent += SlgTheme.button(this, "Tutvu Yo slängisõnastikuga").apply {
            // Loads the dictionary entries from assets on each tap and passes them straight to the
            // dictionary dialog.
            setOnClickListener { showSlangDictionary(this@LogoTrialActivity, AssetDictionaryRepository(this@LogoTrialActivity).entries()) }
        }
        val participation = CheckBox(this).apply {
            text = "Soovin testis osaleda ja olen valmis jagama tehnilist raportit."
            // Set before the listener is attached further down, so restoring the initial state
            // does not write preferences or request permissions.
            isChecked = diagnostics.isEnabled
        }
        parent += participation
        parent += SlgTheme.text(this, "Kui sa raportit jagada ei soovi, võid selle testivooru vahele jätta. Ootame sind proovima, kui Yo on avaldatud.", 14f)
        parent.addView(
            SlgTheme.text(this, "Testi lõpetanud osalejale kingime Yo tasuta kasutuse viieks aastaks alates avaldamisest. Sama võimaluse saad anda ühele sõbrale ja kuni kahele vanemale.", 14f),
            SlgTheme.margin(this, 8)
        )
        // Each toggle persists the choice and mirrors it onto the diagnostics button. On Android
        // 13 and later, opting in also asks for notification permission if it is missing; opting
        // out resets the reminder state.
        participation.setOnCheckedChangeListener { _, checked ->
            settings.edit().putBoolean("technical_test_participation_v1", checked).apply()
            diagnostics.isEnabled = checked
            if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
            if (!checked) {
                TestDiagnosticsReminder.reset(this)
            }
        }
        return participation
    }

    /**
     * Shared entry point for the button and for openRequestedReport.
     */
    private fun previewDiagnostics() {
        showDiagnosticReport(this)
    }
    /**
     * Renders the sample word into a bitmap and places it in an InlineFlipView; expanding it
     * builds an explanation card from matches found in a fixed sample sentence. Matches come from
     * the same analyzer and interpreter as real messages, so an empty result means expanding shows
     * nothing.
     */
    private fun addWordSample(parent: LinearLayout) {
        parent.addView(SlgTheme.text(this, "Vajuta sõnaraamile, et näha tähendust.", 16f, bold = true), SlgTheme.margin(this, 16, 8))
        val raw = "cooked"
        val message = "Bro is cooked fr"
        val analyzer = SlangAnalyzer(AssetDictionaryRepository(this).entries())
        val matches = ContextInterpreter.annotate(message, analyzer.find(message))
        val settings = UserSettings(this)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Uses scaledDensity, so the 28 size follows the user's font scale like sp.
            textSize = resources.displayMetrics.scaledDensity * 28f
            color = Color.WHITE
        }
        // Width is the measured text plus 4 px; height spans fontMetrics top to bottom plus 4 px,
        // which leaves a 2 px border on each side.
        sampleBitmap = Bitmap.createBitmap((paint.measureText(raw).toInt() + 4), ((paint.fontMetrics.bottom - paint.fontMetrics.top).toInt() + 4), Bitmap.Config.ARGB_8888).also { overlay ->
            Canvas(overlay).apply {
                drawColor(Color.rgb(15, 20, 28))
                // fontMetrics.top is negative, so the baseline sits at 2 - top; for example a top
                // of -30 puts the baseline at 32 and the tallest glyph at y = 2.
                drawText(raw, 2f, 2f - paint.fontMetrics.top, paint)
            }
        }
        val backdrop = Color.rgb(15, 20, 28)
        val details = SlgTheme.column(this)
        parent += InlineFlipView(this, sampleBitmap!!, backdrop, raw, { !isFinishing && !isDestroyed }, onOpen = {
            if (details.childCount == 0 && matches.isNotEmpty()) {
                // The sample card starts collapsed and is not a service overlay; canDisplay lets the
                // card check that the activity has not finished or been destroyed.
                val card = ExplanationCardView(this, matches, settings.language, settings.explanationMode, raw, expanded = false, isServiceOverlay = false, canDisplay = { !isFinishing && !isDestroyed }, onClose = { details.removeAllViews() }).apply {
                    setStrokeColor(YO_BRAND_GOLD)
                }
                details.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                addSampleColors(details, card)
            }
        }).also {
            it.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = SlgTheme.dp(this@LogoTrialActivity, 8) }
        }
        parent.addView(details, SlgTheme.margin(this, bottom = 12))
    }

    /**
     * Adds a spinner of three colour presets under the sample card; each preset pair is passed in
     * order to setPreviewColors. The chosen index is stored as sample_card_colors.
     */
    private fun addSampleColors(parent: LinearLayout, card: ExplanationCardView) {
        val names = listOf("Hele tekst · tume taust", "Tume tekst · hele taust", "Kuldne tekst · tumesinine taust")
        val colors = listOf(
            SlgTheme.color(this, R.color.slg_surface) to SlgTheme.color(this, R.color.slg_text),
            Color.rgb(250, 250, 252) to Color.rgb(22, 27, 36),
            Color.rgb(18, 27, 56) to YO_BRAND_GOLD
        )
        val settings = getPreferences(MODE_PRIVATE)
        parent.addView(SlgTheme.text(this, "Näidiskaardi teksti- ja taustavärv", 14f), SlgTheme.margin(this, 8))
        val selector = Spinner(this).apply {
            contentDescription = "Näidiskaardi teksti- ja taustavärv"
            adapter = ArrayAdapter(this@LogoTrialActivity, android.R.layout.simple_spinner_dropdown_item, names)
        }
        // coerceIn keeps a stale or corrupt stored index within 0..2, so the lookups below cannot
        // go out of range.
        val saved = settings.getInt("sample_card_colors", 0).coerceIn(names.indices)
        selector.setSelection(saved)
        colors[saved].let { card.setPreviewColors(it.first, it.second) }
        selector.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Spinner reports its initial selection once after layout; that first callback is
            // skipped because the saved colours were already applied above.
            private var ignoreDefault = true
            override fun onItemSelected(parent: AdapterView<*>, view: View?, index: Int, id: Long) {
                if (ignoreDefault) {
                    ignoreDefault = false
                    return
                }
                settings.edit().putInt("sample_card_colors", index).apply()
                colors[index].let { (background, text) -> card.setPreviewColors(background, text) }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        parent += selector
    }

    /**
     * Builds every view in code, then orders the section blocks. The blocks are filled first
     * because the copy-restore step indexes their TextView children, and arrange() runs last so
     * the blocks are attached in the saved order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores a camera URI left pending when the activity was recreated mid-capture, so
        // takeLogoPhoto can still use or delete it.
        cameraImage = savedInstanceState?.getString("logo_camera_image")?.toUri()
        val content = SlgTheme.column(this, 16)
        content += SlgTheme.text(this, "Yo SLG testijale", 24f, bold = true)
        val diagnosticsBlock = SlgTheme.column(this)
        val participationCheckBox = addDiagnostics(diagnosticsBlock)
        val wordSampleBlock = SlgTheme.column(this)
        addWordSample(wordSampleBlock)
        val logoGalleryBlock = SlgTheme.column(this)
        val sections = mapOf(
            Section.DIAGNOSTICS to diagnosticsBlock, Section.SAMPLE to wordSampleBlock, Section.LOGOS to logoGalleryBlock
        )

        val logoTitles = listOf("Ümar jutumärk", "Kompaktne tempel", "Terav ja sportlik", "Voolav täheühendus", "Sinised tuvastusnurgad", "Yo · SLNG suum ja skanner")
        val prefs = getPreferences(MODE_PRIVATE)
        // Puts the last (animated) logo first in display order. With six titles this gives [5, 0,
        // 1, 2, 3, 4], so displayNumber(5) is 1 and displayNumber(0) is 2. Stored choices still
        // use title indices, not display positions.
        val displayLogoOrder = listOf(logoTitles.lastIndex) + logoTitles.indices.filter { it != logoTitles.lastIndex }
        fun displayNumber(index: Int) = displayLogoOrder.indexOf(index) + 1
        // One generated view ID per title index, so a radio button ID maps back to its title index
        // through indexOf.
        val buttonIds = logoTitles.map { View.generateViewId() }

        val share = SlgTheme.button(this, "Jaga logo eelistust").apply {
            // Sharing is enabled only when a valid choice is already stored; -1 means none yet.
            isEnabled = prefs.getInt("logo_choice", -1).let { it >= 0 && it < logoTitles.size }
            setOnClickListener {
                val choice = prefs.getInt("logo_choice", -1)
                if (choice !in logoTitles.indices) return@setOnClickListener
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // Example: choice 0 shares the text with 2/6 and the first title.
                    putExtra(Intent.EXTRA_TEXT, "Yo SLG logo ${displayNumber(choice)}/${logoTitles.size} · ${logoTitles[choice]}")
                }, "Jaga logo eelistust"))
            }
        }

        val logoImage = ImageView(this).apply {
            setBackgroundColor(Color.rgb(250, 250, 252))
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(14, 14, 14, 14)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val numberBadge = SlgTheme.text(this, "", 14f, bold = true).apply {
            setTextColor(Color.BLACK)
            setPadding(SlgTheme.dp(context, 8), SlgTheme.dp(context, 4), SlgTheme.dp(context, 8), SlgTheme.dp(context, 4))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = SlgTheme.dp(this@LogoTrialActivity, 14).toFloat()
                setStroke(SlgTheme.dp(this@LogoTrialActivity, 1), Color.LTGRAY)
            }
        }
        // Runs only the bundled asset page. File and content access and network loads are off, and
        // shouldOverrideUrlLoading returning true keeps the view from navigating away from it.
        val motionView = WebView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            motion = this
            settings.apply {
                allowFileAccess = false
                allowContentAccess = false
                blockNetworkLoads = true
                javaScriptEnabled = true
            }
            contentDescription = "Yo SLNG liikuv logo"
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
            }
            loadUrl("file:///android_asset/yo-motion.html")
        }
        // Stacks the WebView and the still image full-size in the same frame, with the number
        // badge pinned to the top-right corner; showLogo toggles which layer is visible.
        val logoPreview = FrameLayout(this).apply {
            addView(motionView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(logoImage, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(numberBadge, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
                setMargins(0, SlgTheme.dp(context, 8), SlgTheme.dp(context, 8), 0)
            })
        }

        // Start with the animated logo.
        var selected = logoTitles.lastIndex
        // The last index shows the WebView and calls play() in the page; any other index shows the
        // bitmap from LogoCandidates. The badge text and description always use display numbering.
        fun showLogo(index: Int) {
            val motionSelected = index == logoTitles.lastIndex
            logoImage.isVisible = !motionSelected
            motionView.isVisible = motionSelected
            if (motionSelected) motionView.evaluateJavascript("play()", null)
            else logoImage.setImageBitmap(LogoCandidates.image(this, index))
            numberBadge.text = "${displayNumber(index)}/${logoTitles.size}"
            numberBadge.contentDescription = "Logo ${displayNumber(index)}/${logoTitles.size}: ${logoTitles[index]}"
        }
        showLogo(selected)
        val picker = RadioGroup(this).apply {
            orientation = LinearLayout.VERTICAL
            for (index in displayLogoOrder) addView(RadioButton(context).apply { id = buttonIds[index]; text = "${displayNumber(index)}. ${logoTitles[index]}" })
            // Checking the saved choice before the listener is attached restores the radio state
            // without rewriting preferences or replacing the animated preview.
            prefs.getInt("logo_choice", -1).let { if (it in logoTitles.indices) check(buttonIds[it]) }
            setOnCheckedChangeListener { _, checked ->
                val index = buttonIds.indexOf(checked)
                if (index !in logoTitles.indices) return@setOnCheckedChangeListener
                selected = index
                showLogo(index)
                prefs.edit().putInt("logo_choice", index).apply()
                // Always enables sharing here, since invalid indices have already returned above.
                share.isEnabled = index in logoTitles.indices
            }
        }
        content += SlgTheme.text(this, "Vali lemmiklogo", 18f, bold = true)
        content.addView(logoPreview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SlgTheme.dp(this, 168)))
        content += SlgTheme.button(this, "Vaata liikuvat logo uuesti").apply {
            setOnClickListener {
                selected = logoTitles.lastIndex
                showLogo(selected)
            }
        }
        content += picker

        content += share
        logoGalleryBlock += SlgTheme.button(this, "Soovita enda tehtut").apply { setOnClickListener { suggestLogo() } }
        wordSampleBlock += SlgTheme.button(this, "Ava Snapchati testvestlus").apply {
            setOnClickListener {
                // The external chat app opens only after opting in. If that package has no launch
                // intent, nothing happens.
                if (participationCheckBox.isChecked) {
                    packageManager.getLaunchIntentForPackage("com.snapchat.android")?.let { startActivity(it) }
                } else {
                    participationCheckBox.requestFocus()
                    Toast.makeText(this@LogoTrialActivity, "Märgi kõigepealt, et soovid testis osaleda.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Gallery entries follow display order; the animated logo is shown as the launcher
        // drawable instead of a generated bitmap.
        for (candidate in displayLogoOrder) {
            val title = logoTitles[candidate]
            logoGalleryBlock.addView(
                SlgTheme.text(this, "${displayNumber(candidate)}/${logoTitles.size} · $title", 18f, bold = true),
                SlgTheme.margin(this, 18, 8)
            )
            val image = ImageView(this).apply {
                setBackgroundColor(Color.rgb(250, 250, 252))
                if (candidate == logoTitles.lastIndex) setImageResource(R.drawable.yo_launcher)
                else setImageBitmap(LogoCandidates.image(this@LogoTrialActivity, candidate))
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(SlgTheme.dp(context, 10), SlgTheme.dp(context, 10), SlgTheme.dp(context, 10), SlgTheme.dp(context, 10))
                contentDescription = "Logo ${displayNumber(candidate)}: $title"
            }
            logoGalleryBlock.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SlgTheme.dp(this, 145)))
        }

        val sectionStack = SlgTheme.column(this)
        // Saved section names first, then any sections the saved order is missing.
        val savedOrder = prefs.getString("section_order", null)
            ?.split(",")?.mapNotNull { name -> Section.entries.firstOrNull { it.name == name } }
            ?: emptyList()
        // Saved names come first and distinct() appends any missing sections. Example: a saved
        // "LOGOS,DIAGNOSTICS" yields [LOGOS, DIAGNOSTICS, SAMPLE]. Unknown names were already
        // dropped by mapNotNull.
        val order = (savedOrder + Section.entries).distinct().toMutableList()
        // Text views of each section by child index, used as keys for edited copy.
        val visibleTexts = sections.mapValues { (_, block) ->
            (0 until block.childCount).mapNotNull { index -> (block.getChildAt(index) as? TextView)?.let { index to it } }
        }
        // Reapplies saved edits by section name and child index, so the keys stay valid only while
        // each block adds its children in the same order.
        visibleTexts.forEach { (section, texts) ->
            texts.forEach { (index, text) ->
                prefs.getString("section_copy_${section.name}_$index", null)?.let { text.text = it }
            }
        }
        // Detaches and re-adds the blocks in the current order; the same block views are reused,
        // so their state and listeners stay.
        fun arrange() {
            sectionStack.removeAllViews()
            order.forEach { sectionStack.addView(sections.getValue(it), SlgTheme.margin(this, bottom = 16)) }
        }
        // The block and text editor is offered only in debuggable builds.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            content += SlgTheme.button(this, "Muuda plokke ja tekste").apply {
                setOnClickListener { editSections(order, visibleTexts) { arrange() } }
            }
        }
        arrange()
        content += sectionStack
        content.addView(SlgTheme.button(this, "Tagasi äppi").apply { setOnClickListener { finish() } }, SlgTheme.margin(this, 16))
        val scrollView = ScrollView(this).apply { addView(content) }
        setContentView(scrollView)
        SlgTheme.installWindow(this, scrollView)
        // Handles a launch intent asking to open the diagnostics report.
        openRequestedReport(intent)
    }

    /**
     * Edits order in place, so the list onCreate captured in arrange() sees every move. Each move
     * is persisted as section_order, then onReorder re-lays out the page and refresh rebuilds this
     * editor so the enabled states stay correct.
     */
    private fun editSections(order: MutableList<Section>, fields: Map<Section, List<Pair<Int, TextView>>>, onReorder: () -> Unit) {
        val prefs = getPreferences(MODE_PRIVATE)
        val editor = SlgTheme.column(this, 16)
        fun refresh() {
            editor.removeAllViews()
            order.forEachIndexed { index, section ->
                editor += SlgTheme.text(this, section.title, 16f, bold = true)
                val row = LinearLayout(this)
                listOf(-1 to "Üles", 1 to "Alla").forEach { (direction, label) ->
                    val button = SlgTheme.button(this, label).apply {
                        contentDescription = "${section.title}: $label"
                        // Up is disabled on the first row and Down on the last, because index +
                        // direction would leave the list.
                        isEnabled = index + direction in order.indices
                        setOnClickListener {
                            // Remove, then insert at the shifted index. Example: moving B down in
                            // [A, B, C] removes index 1 to give [A, C], then inserts at 2 to give
                            // [A, C, B].
                            order.removeAt(index)
                            order.add(index + direction, section)
                            prefs.edit().putString("section_order", order.joinToString(",") { it.name }).apply()
                            onReorder()
                            refresh()
                        }
                    }
                    row.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
                editor += row
                editor.addView(SlgTheme.button(this, "Muuda tekste").apply {
                    contentDescription = "${section.title}: Muuda tekste"
                    setOnClickListener { editSectionCopy(section, fields.getValue(section)) }
                }, SlgTheme.margin(this, bottom = 14))
            }
        }
        refresh()
        AlertDialog.Builder(this)
            .setTitle("Testijalehe plokid")
            .setView(ScrollView(this).apply { addView(editor) })
            .setPositiveButton("Valmis", null)
            .show()
    }

    /**
     * Shows one input per TextView of the section. On save, only non-blank text that differs from
     * the current text is stored under section_copy_ plus the section name and child index, and
     * applied to the view at once, so clearing a field keeps the current text.
     */
    private fun editSectionCopy(section: Section, fields: List<Pair<Int, TextView>>) {
        val form = SlgTheme.column(this, 16)
        val entries = fields.map { (index, target) ->
            val input = EditText(this).apply { setText(target.text); contentDescription = target.text; form += this }
            Triple(index, target, input)
        }
        AlertDialog.Builder(this)
            .setTitle(section.title)
            .setView(ScrollView(this).apply { addView(form) })
            .setNegativeButton("Loobu", null)
            .setPositiveButton("Salvesta") { _, _ ->
                getPreferences(MODE_PRIVATE).edit().apply {
                    entries.forEach { (index, target, input) ->
                        val text = input.text.toString().trim()
                        if (text.isNotEmpty() && text != target.text.toString()) {
                            putString("section_copy_${section.name}_$index", text)
                            target.text = text
                        }
                    }
                    apply()
                }
            }.show()
    }

    /**
     * setIntent keeps getIntent in step with the newest intent before it is checked.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openRequestedReport(intent)
    }

    /**
     * The extra is removed after reading, so another call with the same Intent object does
     * nothing. The report opens only for users who have opted in.
     */
    private fun openRequestedReport(intent: Intent) {
        if (!intent.getBooleanExtra("open_test_diagnostics", false)) return
        intent.removeExtra("open_test_diagnostics")
        if (getPreferences(MODE_PRIVATE).getBoolean("technical_test_participation_v1", false)) {
            previewDiagnostics()
        }
    }

}
