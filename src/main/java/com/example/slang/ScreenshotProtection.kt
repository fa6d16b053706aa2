package com.example.slang

import android.accessibilityservice.AccessibilityService

// Screenshot error codes after which text capture may stand in for the image.
fun permitsScreenshotTextFallback(errorCode: Int): Boolean =
    errorCode == AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR ||
        errorCode == AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT
