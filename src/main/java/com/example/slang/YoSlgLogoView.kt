/*
 * A ScanLogo labelled for accessibility that asks for at least 92 by 40 dp.
 */
package com.example.slang

import android.content.Context
import android.view.View

class YoSlgLogoView(context: Context): ScanLogo(context, false){
    init{
        contentDescription = "Yo SLG"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // Multiplying by density turns dp into pixels and truncates, so at density 2.625 the 92 dp
        // becomes 241 px.
        minimumWidth = (92 * resources.displayMetrics.density).toInt()
        minimumHeight = (40 * resources.displayMetrics.density).toInt()
    }

    /**
     * resolveSize uses the minimum unless the parent gives an exact size or a smaller upper bound.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int){
        setMeasuredDimension(
            View.resolveSize(suggestedMinimumWidth, widthMeasureSpec),
            View.resolveSize(suggestedMinimumHeight, heightMeasureSpec)
        )
    }
}
