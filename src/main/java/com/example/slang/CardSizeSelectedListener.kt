/*
 * Applies a spinner choice to card text: the position indexes sizes, the stored setting is written
 * only when it differs, and the preview's text size is updated on every selection.
 */
package com.example.slang

import android.view.View
import android.widget.AdapterView
import android.widget.TextView

internal class CardSizeSelectedListener(
    private val sizes: List<Int>,
    private val activity: ServiceSettingsActivity,
    private val preview: TextView,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val size = sizes[position]; if (activity.settings.cardTextSize != size) activity.settings.cardTextSize = size
        preview.textSize = size.toFloat()
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
