/*
 * Checks the report and request id from the launching intent and builds a status screen. It then
 * hands the upload to a ReportUploadState view model, whose LiveData result drives the status text
 * and the retry button. The request id comes from the intent, so it stays the same across retries
 * and activity recreation.
 */
package com.example.slang

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import java.util.UUID

/** Confirmation screen that uploads a technical report and shows the outcome. */
internal class DiagnosticsUploadActivity : InterfaceLanguageActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val report = intent.getStringExtra(REPORT)
        // Reports outside 1 to 16_384 UTF-8 bytes close the screen at once; 16_384 ASCII
        // characters pass, but the same length with accented letters can exceed the limit.
        if (report.isNullOrEmpty() || report.toByteArray().size !in 1..16_384) return finish()
        val requestId = intent.getStringExtra(RECEIPT) ?: return finish()
        // Taken from ViewModelProvider so the upload state outlives rotation.
        val uploads = ViewModelProvider(this)[ReportUploadState::class.java]
        val root = SlgTheme.column(this)
        val status = SlgTheme.text(this, "", 16f).apply { setTextIsSelectable(true) }
        root.addView(status, SlgTheme.margin(this, 12, 8))
        val retry = SlgTheme.button(this, getString(R.string.yo_report_retry)).apply {
            visibility = View.GONE
            setOnClickListener { uploads.submit(requestId, report, retry = true) }
        }
        root.addView(retry)
        root.addView(SlgTheme.button(this, getString(R.string.yo_report_close)).apply {
            setOnClickListener { finish() }
        })
        setContentView(root)
        SlgTheme.installWindow(this, root)

        uploads.result.observe(this) { result ->
            status.text = getString(result.message) + (result.enrollmentKey?.let { "\n\n$it" } ?: "")
            retry.visibility = if (
                result.message == R.string.yo_report_ok || result.message == R.string.yo_report_sending
            ) View.GONE else View.VISIBLE
            if (result.message == R.string.yo_report_ok) TestDiagnosticsReminder.reset(this)
        }
        uploads.submit(requestId, report)
    }

    companion object {
        private const val REPORT = "yo_technical_report"
        private const val RECEIPT = "yo_report_receipt"

        internal fun intent(activity: AppCompatActivity, report: String): Intent =
            Intent(activity, DiagnosticsUploadActivity::class.java)
                .putExtra(REPORT, report)
                .putExtra(RECEIPT, UUID.randomUUID().toString())
    }
}
