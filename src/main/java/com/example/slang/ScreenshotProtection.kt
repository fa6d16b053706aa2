package com.example.slang

// Screenshot error codes after which text capture may stand in for the image.
fun permitsScreenshotTextFallback(errorCode: Int): Boolean =
    errorCode == 1 ||
        errorCode == 3
