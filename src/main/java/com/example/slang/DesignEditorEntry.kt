/*
 * Returns an intent for the design preview only when the app's debuggable flag is set, and null
 * otherwise.
 */
package com.example.slang

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo

/**
 * Intent for the live design editor; only available when the app is debuggable.
 */
fun Context.designEditorIntent(): Intent? = if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    Intent().setClassName(this, "com.example.slang.DesignPreviewActivity")
else null
