/*
 * Wraps the activity's context in the saved interface language and recreates the activity when the
 * saved tag no longer matches the applied one. On first run it prompts with a chooser that cannot
 * be cancelled and offers only the first-launch languages. The dialog is kept in a field so that
 * only one chooser shows at a time, and it is dismissed on destroy.
 */
package com.example.slang

import android.content.Context
import androidx.appcompat.app.AlertDialog
import java.util.Locale

open class InterfaceLanguageActivity : SkinActivity() {
    private var appliedLanguage: String? = null
    private var languageChooser: AlertDialog? = null

    override fun attachBaseContext(newBase: Context) {
        val localized = InterfaceLanguage.localized(newBase)
        // Records the language actually applied so that onStart can compare it with the saved tag.
        // With nothing saved, this is "et".
        appliedLanguage = localized.resources.configuration.locales[0].language
        super.attachBaseContext(localized)
    }

    override fun onStart() {
        super.onStart()
        val selected = InterfaceLanguage.selected(this) ?: return
        if (selected != appliedLanguage) recreate()
    }

    override fun onPostResume() {
        super.onPostResume()
        if (InterfaceLanguage.selected(this) == null) showInterfaceLanguageChooser(firstLaunch = true)
    }

    protected fun showInterfaceLanguageChooser(firstLaunch: Boolean = false) {
        languageChooser?.takeIf(AlertDialog::isShowing)?.let { return }
        val current = InterfaceLanguage.selected(this)
        val choices = if (firstLaunch) InterfaceLanguage.firstLaunchTags else InterfaceLanguage.tags
        val labels = choices.map { tag ->
            val locale = Locale.forLanguageTag(tag)
            val name = locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }
            "${languageFlags.getValue(tag)}  $name"
        }.toTypedArray()
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (firstLaunch) R.string.ui_language_onboarding else R.string.ui_interface_language)
            .setCancelable(!firstLaunch)
            .setSingleChoiceItems(labels, choices.indexOf(current)) { selectionDialog, which ->
                val selected = choices[which]
                InterfaceLanguage.select(this, selected)
                selectionDialog.dismiss()
                // With no earlier choice the activity is already showing the first tag, so picking
                // that tag needs no recreate.
                if ((current ?: InterfaceLanguage.tags.first()) != selected) recreate()
            }
            .apply { if (!firstLaunch) setNegativeButton(R.string.ui_cancel, null) }
            .show()
        languageChooser = dialog
    }

    override fun onDestroy() {
        languageChooser?.dismiss()
        super.onDestroy()
    }
}
