/*
 * Checks stored settings against the code that reads them. PermissionDesign.parse gets JSON design
 * documents plus the brand list it must cover: the bundled asset, a built export, and copies of
 * the asset that must fail. The chat-rule test saves an AppRule, reads it back through a new
 * UserSettings and feeds it to ChatRules.permits. It then writes raw preference strings to see
 * what a damaged stored rule reads as.
 */
package com.example.slang

import android.content.Context
import android.graphics.Color
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The stored rules behind the settings screen: design documents (the bundled default, the live
 * editor's export, limits not tried in ServiceSettingsActivityTest) and the per-app chat rules.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    /** The brand names as ServiceSettingsActivity passes them. */
    private val brands = listOf("Snapchat", "WhatsApp", "Telegram", "Instagram", "Messenger", "Discord", "Viber")
    /**
     * Kept as text, so it can be parsed as is and also copied into a JSONObject for edited
     * variants.
     */
    private val bundled = context.assets.open("yo-default-design.json").use { PermissionDesign.readFile(it) }

    @Test fun designDocumentsWithinTheirLimits() {
        val default = PermissionDesign.parse(bundled, brands)
        assertEquals(PermissionLayout.CARDS, default.layout)
        assertEquals(PermissionRowDesign(Color.parseColor("#1D1B20"), Color.parseColor("#EAF7EE"), 15f, 12f), default.apps["WhatsApp"])

        // The live editor's export as DesignPreviewActivity writes it: limits reached, own background.
        val apps = JSONObject()
        // The document keys apps by lowercase name, while the expected map below uses the brand
        // names as passed, so parse matches each brand to its lowercase key.
        brands.forEach { apps.put(it.lowercase(), JSONObject("""{"nameColor":"#ffffff","rowColor":"#000000","nameSizeSp":1,"itemGapDp":512}""")) }
        val export = JSONObject().put("format", "yo-slg-design").put("version", 1).put("layout", "grid").put("rowGapDp", 0.5)
            .put("apps", apps).put("preview", JSONObject().put("palette", "paper")).put("background", "#f6f4ef").toString()
        val live = PermissionDesign.parse(export, brands)
        // Expected field order: row gap, background, one white-on-black row per brand with size 1
        // and gap 512, grid layout, "paper" palette.
        assertEquals(PermissionDesign(0.5f, Color.parseColor("#f6f4ef"),
            brands.associateWith { PermissionRowDesign(Color.WHITE, Color.BLACK, 1f, 512f) }, PermissionLayout.GRID, "paper"), live)
        // An unknown layout and palette do not fail the parse; they fall back to CLASSIC and "a".
        val loose = JSONObject(export).put("layout", "tiles").put("preview", JSONObject().put("palette", "neon")).toString()
        assertEquals(PermissionLayout.CLASSIC to "a", PermissionDesign.parse(loose, brands).let { it.layout to it.palette })

        // Each rejected case is the valid bundled document with one field changed, so that field
        // alone causes the failure.
        fun edited(change: JSONObject.() -> Unit) = JSONObject(bundled).apply(change).toString()
        fun JSONObject.app(name: String) = getJSONObject("apps").getJSONObject(name)
        val rejected = mapOf(
            "other format" to edited { put("format", "yo-design") },
            "version 2" to edited { put("version", 2) },
            "negative row gap" to edited { put("rowGapDp", -1) },
            "name size 0" to edited { app("viber").put("nameSizeSp", 0) },
            "gap as text" to edited { app("viber").put("itemGapDp", "12") },
            "colour name" to edited { put("background", "red") },
        )
        // runCatching turns a throw into a failure, so every case must throw.
        for ((why, text) in rejected) assertTrue(why, runCatching { PermissionDesign.parse(text, brands) }.isFailure)
        // Asking for a brand the document lacks fails the parse.
        assertTrue("unknown brand", runCatching { PermissionDesign.parse(bundled, brands + "Signal") }.isFailure)
        // Apps in the document beyond the requested brands are dropped, not rejected.
        assertEquals(setOf("Snapchat"), PermissionDesign.parse(bundled, listOf("Snapchat")).apps.keys)
    }

    @Test fun chatRulesPersistAndPermitOnlyTheirChats() {
        val settings = UserSettings(context)
        val profile = ChatProfile("title", "composer", "contact", "messages", "adapter")
        val rule = AppRule("pkg", ChatMode.SELECTED, profile, setOf("Mari", "Kool"), mapOf("k1" to "Mari", "k2" to "Kool"))
        settings.save(rule)
        // A fresh UserSettings reads only what save stored.
        assertEquals(rule, UserSettings(context).rule("pkg"))
        // The rule read back lets exactly its bound chats through.
        val chat = ChatIdentity("pkg", "Mari", profile, "k1", 0)
        assertTrue(ChatRules.permits(true, settings.rule("pkg"), chat))
        assertTrue(ChatRules.permits(true, rule.copy(mode = ChatMode.ALL), chat.copy(stableKey = "k3")))
        // A null rule stands for the service being off: the flag passed is false, and the rule is
        // swapped in so only the flag differs.
        for ((why, r, c) in listOf(
            Triple("service off", null, chat), Triple("chat not selected", rule, chat.copy(stableKey = "k3")),
            Triple("mode off", rule.copy(mode = ChatMode.OFF), chat), Triple("other app", rule, chat.copy(packageName = "x")),
            Triple("other profile", rule, chat.copy(profile = profile.copy(messagesId = "list"))),
            Triple("blank id", rule.copy(profile = profile.copy(adapterId = " ")), chat.copy(profile = profile.copy(adapterId = " "))),
            Triple("blank title", rule, chat.copy(title = " ")), Triple("no window", rule, chat.copy(windowId = -1)),
        )) assertFalse(why, ChatRules.permits(r != null, r ?: rule, c))
        settings.save(AppRule("bare", ChatMode.ALL))
        // Mode ALL without profile ids is stored but reads back as the default rule.
        assertEquals("a rule without ids reads as off", AppRule("bare"), settings.rule("bare"))

        val prefs = context.getSharedPreferences("chat_preferences", Context.MODE_PRIVATE)
        // Starts from the JSON that save wrote under "rule_pkg" and changes one field.
        fun stored(key: String, value: Any) = JSONObject(prefs.getString("rule_pkg", null)!!).put(key, value).toString()
        for ((why, raw) in mapOf("not JSON" to "{", "schema 1" to stored("schemaVersion", 1),
            "unknown mode" to stored("mode", "SOME"), "blank id" to stored("messagesId", " "))) {
            // commit writes at once, so the read below sees the raw string.
            prefs.edit().putString("rule_x", raw).commit()
            // A damaged entry reads as the default rule rather than throwing.
            assertEquals(why, AppRule("x"), settings.rule("x"))
        }
    }
}
