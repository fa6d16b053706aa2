/*
 * Hosts a WebView that shows a bundled design preview and turns its apply link into a saved
 * design. For the apply URL, the WebViewClient asks the page script for the current design, keeps
 * only the palette in its preview section and writes the result to a private file. It then returns
 * to ServiceSettingsActivity with an extra that asks it to apply that design. Every other
 * navigation away from the preview page is cancelled. WebView state survives recreation, and the
 * view is detached before it is destroyed.
 */
package com.example.slang

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/** Shows the bundled live design preview and applies the chosen design. */
internal class DesignPreviewActivity : AppCompatActivity() {
    private lateinit var preview: WebView

    /** The English interface loads the "-en" variant of the preview page. */
    private val page: String by lazy {
        // With the English interface ".html?androidPreview=1" becomes "-en.html?androidPreview=1";
        // every other language keeps the base name.
        val lang = InterfaceLanguage.selected(this)
        defaultPage
            .replace(".html", if (lang == "en") "-en.html" else ".html")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The preview only shows a bundled asset; file, content and network access stay off.
        preview = WebView(this).apply {
            // JavaScript is required for evaluateJavascript("currentDesign()") and the page
            // script.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.blockNetworkLoads = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    // The apply link is honoured only in the main frame, and only while the
                    // WebView shows the preview page, with any fragment ignored.
                    if (
                        request.isForMainFrame &&
                        request.url.toString() == "yo-design://apply" &&
                        view.url?.substringBefore('#') == page
                    ) {
                        val activity = this@DesignPreviewActivity
                        view.evaluateJavascript("currentDesign()") { json ->
                            if (activity.isFinishing || activity.isDestroyed) return@evaluateJavascript
                            // Any failure, such as malformed JSON, a missing preview.palette, an
                            // oversized result or a write error, shows a toast and keeps the
                            // preview open.
                            runCatching {
                                // Of the preview section only the palette is kept; the result
                                // is size-checked before it is written.
                                val design = JSONObject(json)
                                val palette = design.getJSONObject("preview").getString("palette")
                                design.put("preview", JSONObject().put("palette", palette))
                                val exchange = design.toString().toByteArray(Charsets.UTF_8)
                                // Limits the UTF-8 encoded design to 65,536 bytes; larger output
                                // throws inside runCatching.
                                require(exchange.size <= 65_536)
                                activity.openFileOutput("yo-live-design.json", MODE_PRIVATE)
                                    .use { it.write(exchange) }
                                // CLEAR_TOP with SINGLE_TOP reuses an existing settings activity
                                // in the task instead of stacking a new one.
                                val settings = Intent(activity, ServiceSettingsActivity::class.java)
                                    .putExtra("yo_apply_live_design", true)
                                    .addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    )
                                activity.startActivity(settings)
                                activity.finish()
                            }.onFailure {
                                Toast.makeText(activity, R.string.ui_live_design_failed, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    // Returning true cancels the load. Only the preview page itself loads, so the
                    // apply URL never navigates away.
                    return request.url.toString().substringBefore('#') != page
                }
            }
        }
        setContentView(preview)
        SlgTheme.installWindow(this, preview)
        // A failed restore returns null and falls through to a fresh load.
        if (savedInstanceState != null && preview.restoreState(savedInstanceState) != null) return
        preview.loadUrl(page)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        preview.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Remove WebView from the layout before destruction so the Activity view
        // tree never references a destroyed native WebView.
        setContentView(View(this))
        preview.destroy()
        super.onDestroy()
    }

    private companion object {
        const val defaultPage = "file:///android_asset/yo_preview/yo-kujundusvalikud.html?androidPreview=1"
    }
}
