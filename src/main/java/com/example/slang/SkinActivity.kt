/*
 * Records the theme YoSkin.style picks at creation and sets it before super.onCreate, so views
 * inflate with it; each restart compares again and recreates on a change.
 */
package com.example.slang

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

// Base for screens that follow skin changes made while they are in the back stack.
open class SkinActivity : AppCompatActivity() {
    private var appliedSkin = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        appliedSkin = YoSkin.style(this); setTheme(appliedSkin); super.onCreate(savedInstanceState)
    }

    /** A changed skin has to recreate the activity (a theme is applied when views
     * inflate, not while they run). Returns whether the activity was recreated, so
     * a caller can stop touching its views. */
    protected fun refreshSkin(): Boolean {
        if (appliedSkin == YoSkin.style(this)) return false
        recreate(); return true
    }

    /**
     * Checks on restart, after being stopped behind another screen, where a skin could have
     * changed.
     */
    override fun onRestart() { super.onRestart(); refreshSkin() }
}
