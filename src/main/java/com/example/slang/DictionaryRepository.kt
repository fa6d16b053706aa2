/*
 * Supplies a non-null list of slang entries.
 */
package com.example.slang

import org.json.JSONObject

interface DictionaryRepository {
    fun entries(): List<SlangEntry>
}

/*
 * Decodes a schema-1 JSON dictionary into SlangEntry objects, one per row, mapping every language
 * key to its list of strings; any other schemaVersion makes require throw.
 */
fun decodeDictionaryEntries(json: JSONObject): List<SlangEntry> {
    require(json.getInt("schemaVersion") == 1)
    val rows = json.getJSONArray("entries")
    return List(rows.length()) { index ->
        val entry = rows.getJSONObject(index)
        val translations = entry.getJSONObject("translations")
        val decodedTranslations = translations.keys().asSequence().associateWith { language ->
            val values = translations.getJSONArray(language)
            List(values.length(), values::getString)
        }
        SlangEntry(
            term = entry.getString("term"),
            meanings = decodedTranslations.getValue("et"),
            english = decodedTranslations["en"].orEmpty(),
            translations = decodedTranslations
        )
    }
}
