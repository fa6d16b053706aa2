/*
 * Loads five logo images from assets at half resolution, crops each to the bounding box of its
 * mostly opaque pixels and caches the result by index. Light and dark backgrounds have separate
 * caches. On a dark background, pixels whose brightest channel is below 135 are recoloured to a
 * light tone with their alpha kept. cycleEpoch is set when the object is first accessed.
 */
package com.example.slang

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock

object LogoCandidates {
    val cycleEpoch = SystemClock.uptimeMillis()
    private val light = arrayOfNulls<Bitmap>(5)
    private val dark = arrayOfNulls<Bitmap>(5)

    fun image(context: Context, index: Int, darkBackground: Boolean = false): Bitmap {
        require(index in 0 until 5)
        val cache = if (darkBackground) dark else light
        cache[index]?.let { return it }
        val source = context.assets.open("logo_candidates/logo-${index + 1}.png")
            .use { stream ->
                BitmapFactory.decodeStream(
                    stream,
                    null,
                    BitmapFactory.Options().apply { inSampleSize = 2 },
                )!!
            }
        val pixels = IntArray(source.width * source.height).also {
            source.getPixels(it, 0, source.width, 0, 0, source.width, source.height)
        }
        var left = source.width
        var top = source.height
        var right = 0
        var bottom = 0
        // Find the bounds of the mostly opaque pixels; on dark backgrounds, lighten dark pixels.
        pixels.forEachIndexed { offset, pixel ->
            if (Color.alpha(pixel) > 192) {
                // Pixels are row-major, so offset 250 in an image 100 pixels wide is x = 50, y =
                // 2. Right and bottom are exclusive.
                val x = offset % source.width
                val y = offset / source.width
                left = minOf(left, x)
                top = minOf(top, y)
                right = maxOf(right, x + 1)
                bottom = maxOf(bottom, y + 1)
            }
            if (darkBackground &&
                Color.red(pixel).coerceAtLeast(Color.green(pixel)).coerceAtLeast(Color.blue(pixel)) < 135
            ) {
                pixels[offset] = Color.argb(Color.alpha(pixel), 240, 245, 255)
            }
        }
        val opaque = Bitmap.createBitmap(pixels, source.width, source.height, Bitmap.Config.ARGB_8888)
        source.recycle()
        // If no pixel passes the alpha test, left stays at the width and right stays at 0, so the
        // uncropped image is cached.
        val hasVisibleLogo = right > left && bottom > top
        val image = if (hasVisibleLogo) {
            Bitmap.createBitmap(opaque, left, top, right - left, bottom - top)
        } else {
            opaque
        }
        if (image !== opaque) opaque.recycle()
        cache[index] = image
        return image
    }
}
