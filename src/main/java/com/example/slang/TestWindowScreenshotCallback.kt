/*
 * Handles the result of a test-window screenshot, logging capture time and clearing the service's
 * checking flag on both paths. The image is shown only while the service is alive and the window
 * is still the last test window and the current one. Otherwise a rescan is posted.
 */
package com.example.slang

import android.accessibilityservice.AccessibilityService
import android.os.SystemClock

class TestWindowScreenshotCallback(
    private val captureStarted: Long,
    private val service: AccessibilityTranslatorService,
    private val window: WindowTextAccess.Window
) : AccessibilityService.TakeScreenshotCallback {
    override fun onSuccess(result: AccessibilityService.ScreenshotResult) {
        WindowDiagnostics.add("capture_ok", SystemClock.elapsedRealtime() - captureStarted)
        service.checkingTestWindow = false
        try {
            if (!service.destroyed && service.lastTestWindow == window && service.windowText.current() == window) {
                service.showTestWindow(window, result)
            } else if (!service.destroyed) {
                service.reportWindowTest("window_changed_before_read")
                service.handler.post(service.scan)
            }
        } finally {
            // Closing in finally releases the hardware buffer even when showing the window throws.
            result.hardwareBuffer.close()
        }
    }

    override fun onFailure(errorCode: Int) {
        service.checkingTestWindow = false
        service.reportWindowTest("capture_failed_$errorCode", SystemClock.elapsedRealtime() - captureStarted)
        // An interval-too-short error keeps the overlay and inline text because a retry follows.
        // Other failures for the same window clear both.
        if (service.lastTestWindow == window && errorCode != AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT) { service.overlay.hide(); service.inline.clear() }
        // Removing pending scans first leaves a single rescan queued 650 ms later.
        if (!service.destroyed && (service.lastTestWindow != window || errorCode == AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT)) {
            service.handler.removeCallbacks(service.scan); service.handler.postDelayed(service.scan, 650)
        }
    }
}
