/*
 * A test screen with one button that builds a small hand-written diagnostics JSON and passes it to
 * showDiagnosticReport. This runs the same confirm-and-upload path as a real report.
 */
package com.example.slang

import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/** Launcher that opens the diagnostic report dialog with a synthetic minimal report. */
internal class DiagnosticsSmokeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = SlgTheme.column(this, 16)
        root.addView(SlgTheme.text(this, "YoSLG diagnostika katse", 20f, bold = true))
        root.addView(SlgTheme.button(this, "Jaga diagnostikat").apply {
            setOnClickListener {
                // The label depends only on whether Build.MODEL equals this one value; every other
                // device is labelled as an emulator.
                val modelName = if (Build.MODEL == "SM-A566B") "A56" else "Android emulator"
                // JSONObject.quote escapes the model and OS strings, so the result stays valid
                // JSON whatever they contain.
                val synthetic = """
                    {"format":"yo-diagnostics","version":1,"platform":"android","appVersion":"22-qa",
                    "model":${JSONObject.quote("$modelName synthetic app upload")},"osVersion":${JSONObject.quote(Build.VERSION.RELEASE)},
                    "events":[{"stage":"chat_visit_analysis","sessionMs":1200,"elapsedMs":56,"matches":3}]}
                """.trimIndent()
                showDiagnosticReport(this@DiagnosticsSmokeActivity, synthetic)
            }
        })
        setContentView(root)
        SlgTheme.installWindow(this, root)
    }
}
