/*
 * Runs one device-report upload on a background thread and publishes its progress through result:
 * observers see a sending result first, then the upload's own result, or a failure result if it
 * throws.
 */
package com.example.slang

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlin.concurrent.thread

// Holds the report upload and its result across configuration changes.
class ReportUploadState : ViewModel() {
    internal val result = MutableLiveData<DeviceReport.Result>()

    internal fun submit(id: String, report: String, retry: Boolean = false) {
        // No overlapping uploads; a finished upload re-submits only on explicit retry,
        // and never once it succeeded.
        if (result.value != null &&
            (!retry || result.value?.message in listOf(R.string.yo_report_sending, R.string.yo_report_ok))
        ) return
        result.value = DeviceReport.Result(R.string.yo_report_sending)
        thread(name = "yo-report") {
            val outcome = try { DeviceReport.upload(id, report) }
            catch (e: Exception) { DeviceReport.Result(R.string.yo_report_fail) }
            // postValue rather than assigning value, because this runs on the worker thread, not
            // the main thread.
            result.postValue(outcome)
        }
    }
}
