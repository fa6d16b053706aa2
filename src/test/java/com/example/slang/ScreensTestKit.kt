/*
 * Shared helpers of the screen, diagnostics upload and emoji keyboard tests: walking a view tree
 * for a text, the latest dialog's views, running the main looper, and installing another app with
 * a launcher activity as the platform's package manager would list it.
 */
package com.example.slang

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** In an object, so that its short names cannot clash with other helpers' kits. */
object ScreensKit {
    /** The view and all its descendants, depth first. */
    fun View.tree(): Sequence<View> = sequence {
        yield(this@tree)
        if (this@tree is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).tree())
    }

    inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>().toList()

    /** The first text view (or button) showing exactly text, or whose hint or content description is text. */
    fun View.byText(text: CharSequence): TextView =
        tree().filterIsInstance<TextView>().firstOrNull { text.toString().let { t -> it.text.toString() == t || it.hint?.toString() == t || it.contentDescription?.toString() == t } }
            ?: error("no view \"$text\" in ${texts()}")

    /** The texts of the shown text views, as the user reads them. */
    fun View.texts(): List<String> =
        tree().filterIsInstance<TextView>().filter { it.isShown || !it.isAttachedToWindow }.map { it.text.toString() }
            .filter { it.isNotBlank() }.toList()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The dialog shown last, with its content view. */
    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: error("no dialog showing")

    val Dialog.root: View get() = window!!.decorView

    /** Runs the main looper (and waits for worker threads) until check holds, for up to ten seconds. */
    fun waitUntil(what: String, check: () -> Boolean) {
        repeat(200) {
            idle()
            if (check()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    /** Installs package pkg whose launcher activity is labelled label. */
    fun PackageManager.installLauncherApp(pkg: String, label: String) {
        val app = ApplicationInfo().apply { packageName = pkg; enabled = true; nonLocalizedLabel = label }
        shadowOf(this).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        val main = ComponentName(pkg, "$pkg.Main")
        shadowOf(this).addActivityIfNotPresent(main).nonLocalizedLabel = label
        shadowOf(this).addIntentFilterForActivity(
            main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }
}
