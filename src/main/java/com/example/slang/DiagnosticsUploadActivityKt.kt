/*
 * Shows a report in a confirmation dialog and, on Send, opens DiagnosticsUploadActivity with that
 * report.
 */
@file:JvmName("DiagnosticsUploadActivityKt")

package com.example.slang

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** Shows the report and starts the upload screen when the user confirms. */
fun showDiagnosticReport(
    activity: AppCompatActivity,
    report: String = WindowDiagnostics.report(activity),
) {
    // The default report is computed at each call; the dialog body is the destination notice, a
    // blank line, then the report, and Close only dismisses.
    AlertDialog.Builder(activity)
        .setTitle(activity.getString(R.string.yo_report_title))
        .setMessage(activity.getString(R.string.yo_report_dest) + "\n\n" + report)
        .setNegativeButton(activity.getString(R.string.yo_report_close), null)
        .setPositiveButton(activity.getString(R.string.yo_report_send)) { _, _ ->
            activity.startActivity(DiagnosticsUploadActivity.intent(activity, report))
        }
        .show()
}
