/*
 * Reads a JSON design export of at most 64 KiB and turns it into per-app row styles, plus shared
 * spacing, background, layout and palette. readFile collects the raw UTF-8 text, then parse checks
 * the header and builds one PermissionRowDesign for each requested name.
 */
package com.example.slang

import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale
import org.json.JSONObject

data class PermissionDesign(
    val rowGapDp: Float,
    val background: Int?,
    val apps: Map<String, PermissionRowDesign>,
    val layout: PermissionLayout,
    val palette: String = "a",
) {
    companion object {
        fun readFile(stream: InputStream): String {
            val bytes = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                // The cap is checked before each write, so a stream over 65536 bytes throws
                // instead of growing without bound.
                require(bytes.size() + read <= 65536)
                bytes.write(buffer, 0, read)
            }
            return bytes.toString("UTF-8")
        }

        fun parse(text: String, names: Collection<String>): PermissionDesign {
            val root = JSONObject(text.removePrefix("\uFEFF"))
            // The version is compared with equals, so it must be the integer 1.
            require(root.getString("format") == "yo-slg-design" && root.get("version") == 1)
            val colorPattern = Regex("#[0-9a-fA-F]{6}")
            // A value must be a number from min up to 512; a missing key or a string throws.
            fun JSONObject.number(name: String, min: Float) =
                (get(name) as Number).toFloat().also { require(it in min..512f) }
            fun JSONObject.color(name: String) =
                Color.parseColor(getString(name).also { require(colorPattern.matches(it)) })
            val apps = root.getJSONObject("apps")
            // Each name is looked up by its lowercase key, and a missing entry fails the whole
            // parse.
            val designs = names.associateWith { name ->
                val item = apps.getJSONObject(name.lowercase(Locale.ROOT))
                PermissionRowDesign(item.color("nameColor"), item.color("rowColor"),
                    item.number("nameSizeSp", 1f), item.number("itemGapDp", 0f))
            }
            return PermissionDesign(
                root.number("rowGapDp", 0f),
                if (root.has("background")) root.color("background") else null,
                designs,
                PermissionLayout.fromExport(root.optString("layout")),
                root.optJSONObject("preview")?.optString("palette")?.takeIf {
                    it in setOf("a", "b", "paper", "pastel")
                } ?: "a")
        }
    }
}
