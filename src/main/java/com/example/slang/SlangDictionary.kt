/*
 * Loads a JSON object asset once at construction into a read-only map keyed by lowercased term.
 */
package com.example.slang

import android.content.Context
import org.json.JSONObject

class SlangDictionary(context: Context) {
    val map: Map<String, String>

    init {
        val json = context.assets.open("slang_dictionary.json").bufferedReader().use { it.readText() }
        val o = JSONObject(json)
        map = buildMap {
            val keys = o.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Keys that are equal after lowercasing collapse into one entry.
                put(k.lowercase(), o.getString(k))
            }
        }
    }
}
