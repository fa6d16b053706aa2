/*
 * Stores the app's chat settings in the private "chat_preferences" file through typed properties,
 * each read with a default and, where needed, checked or clamped. Most writes use apply(), while
 * accepting or withdrawing the live notice uses a single commit() so that related keys change
 * together. Per-app rules are kept as JSON strings under "rule_<package>", and per-app window
 * reading flags under "experimental_window_<package>". A change listener reports edits to any key
 * that affects whether reading is allowed; the listener is kept in a field because
 * SharedPreferences holds registered listeners only weakly.
 */
package com.example.slang

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class UserSettings(context: Context) {
    private companion object {
        /**
         * Consent counts only when the stored version equals this value, so raising it makes every
         * earlier acceptance read as no consent.
         */
        const val LIVE_NOTICE_VERSION = 1
    }

    private val appContext = context.applicationContext
    private val prefs = context.getSharedPreferences("chat_preferences", Context.MODE_PRIVATE)
    private var permissionListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    /**
     * Removes any earlier listener first, so at most one listener is registered per instance. A
     * null key is treated as a change to all watched keys.
     */
    internal fun observeReadingPermission(onChange: () -> Unit) {
        stopObservingReadingPermission()
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null ||
                key in setOf(
                    "enabled",
                    "live_notice_version",
                    "live_notice_accepted_at",
                    "pending_package",
                ) ||
                key.startsWith("rule_")
            ) {
                onChange()
            }
        }
        permissionListener = listener
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    internal fun stopObservingReadingPermission() {
        // Passing the stored listener unregisters exactly the one that was registered; calling
        // this with no listener does nothing.
        permissionListener?.let(prefs::unregisterOnSharedPreferenceChangeListener)
        permissionListener = null
    }

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) = prefs.edit().putBoolean("enabled", value).apply()

    /**
     * True only when the stored version matches LIVE_NOTICE_VERSION and a positive acceptance time
     * exists. For example, version 0 or a time of 0 both read as false. The old "consent" key is
     * never read, only removed.
     */
    var consent: Boolean
        get() = prefs.getInt("live_notice_version", 0) == LIVE_NOTICE_VERSION &&
            prefs.getLong("live_notice_accepted_at", 0L) > 0L
        set(value) {
            if (value) {
                // commit() writes synchronously, but its Boolean result is ignored here.
                noticeAcceptanceEdit().commit()
            } else {
                clearLiveNotice()
            }
        }

    private fun clearLiveNotice() = prefs.edit()
        .remove("consent")
        .remove("live_notice_version")
        .remove("live_notice_accepted_at")
        .commit()

    /**
     * Returns an editor that has not been committed, so callers can add more changes and save
     * everything in one commit. The old "consent" key is dropped in favour of the version and
     * timestamp pair.
     */
    private fun noticeAcceptanceEdit(): SharedPreferences.Editor {
        return prefs.edit()
            .remove("consent")
            .putInt("live_notice_version", LIVE_NOTICE_VERSION)
            .putLong("live_notice_accepted_at", System.currentTimeMillis())
    }

    /**
     * Records acceptance and clears the pending package in one commit. Returns whether the write
     * succeeded.
     */
    fun confirmLiveNotice(): Boolean = noticeAcceptanceEdit().remove("pending_package").commit()

    /**
     * Clears the notice, clears the pending package and turns reading off in one commit. Observers
     * therefore never see a state where reading is still enabled without consent.
     */
    fun withdrawLiveNotice(): Boolean {
        return prefs.edit()
            .remove("consent")
            .remove("live_notice_version")
            .remove("live_notice_accepted_at")
            .remove("pending_package")
            .putBoolean("enabled", false)
            .commit()
    }

    /**
     * A stored name that matches no entry counts as missing. In that case the interface language
     * decides: a null selection or "et" gives ET, and anything else, such as "en", gives EN.
     */
    var language: ExplanationLanguage
        get() = prefs.getString("language", null)
            ?.let { stored -> ExplanationLanguage.entries.firstOrNull { it.name == stored } }
            ?: if ((InterfaceLanguage.selected(appContext) ?: "et") == "et") {
                ExplanationLanguage.ET
            } else {
                ExplanationLanguage.EN
            }
        set(value) = prefs.edit().putString("language", value.name).apply()

    var automaticBubble: Boolean
        get() = prefs.getBoolean("automatic_bubble", true)
        set(value) = prefs.edit().putBoolean("automatic_bubble", value).apply()

    var writingHelpEnabled: Boolean
        get() = prefs.getBoolean("writing_help_opt_in", false)
        set(value) = prefs.edit().putBoolean("writing_help_opt_in", value).apply()

    var emojiMeaningPreview: Boolean
        get() = prefs.getBoolean("emoji_meaning_preview", true)
        set(value) = prefs.edit().putBoolean("emoji_meaning_preview", value).apply()

    var emojiContextWarnings: Boolean
        get() = prefs.getBoolean("emoji_context_warnings", true)
        set(value) = prefs.edit().putBoolean("emoji_context_warnings", value).apply()

    /**
     * valueOf throws on an unknown stored name, and runCatching turns that into GENERAL.
     */
    var explanationMode: ExplanationMode
        get() = runCatching { ExplanationMode.valueOf(prefs.getString("explanation_mode", ExplanationMode.GENERAL.name)!!) }
            .getOrDefault(ExplanationMode.GENERAL)
        set(value) = prefs.edit().putString("explanation_mode", value.name).apply()

    /**
     * Only 8, 10 or 12 are accepted on read. A stored 14 reads as 12.
     */
    var cardTextSize: Int
        get() = prefs.getInt("card_text_size", 12).takeIf { it in setOf(8, 10, 12) } ?: 12
        set(value) = prefs.edit().putInt("card_text_size", value).apply()

    /**
     * The value is clamped to the range 0 to 35 both when stored and when read. For example, 50
     * becomes 35 and -5 becomes 0.
     */
    var cardTransparency: Int
        get() = prefs.getInt("card_transparency", 10).coerceIn(0, 35)
        set(value) = prefs.edit().putInt("card_transparency", value.coerceIn(0, 35)).apply()

    var pendingPackage: String?
        get() = prefs.getString("pending_package", null)
        set(value) = prefs.edit().putString("pending_package", value).apply()

    /**
     * True only when the stored id equals the current Snapchat profile's adapterId. An id saved
     * for a different profile reads as false.
     */
    var snapchatOpenChats: Boolean
        get() = prefs.getString("snapchat_open_adapter", null) == SnapchatChat.profile.adapterId
        set(value) = prefs.edit().apply {
            if (value) putString("snapchat_open_adapter", SnapchatChat.profile.adapterId)
            else remove("snapchat_open_adapter")
        }.apply()

    /**
     * Defaults to false for packages that have never been set.
     */
    fun windowReadingAllowed(packageName: String): Boolean = prefs.getBoolean("experimental_window_$packageName", false)

    fun setWindowReading(packageName: String, allowed: Boolean) {
        prefs.edit().putBoolean("experimental_window_$packageName", allowed).apply()
    }

    fun allowWindowReading(packageNames: Collection<String>) {
        // All flags go through one editor and a single apply(). An empty collection writes
        // nothing.
        prefs.edit().apply { packageNames.forEach { putBoolean("experimental_window_$it", true) } }.apply()
    }

    /**
     * Any failure gives the default AppRule(packageName): a missing key, malformed JSON, a schema
     * other than 2, a missing or blank id, or an unknown mode.
     */
    fun rule(packageName: String): AppRule {
        val raw = prefs.getString("rule_$packageName", null) ?: return AppRule(packageName)
        return runCatching {
            val json = JSONObject(raw)
            require(json.getInt("schemaVersion") == 2)
            // optString returns an empty string when the key is absent, which the blank check
            // below then rejects. getString throws instead.
            val titleId = json.optString("titleId")
            val composerId = json.optString("composerId")
            val contactKeyId = json.getString("contactKeyId")
            val messagesId = json.getString("messagesId")
            val adapterId = json.getString("adapterId")
            // Every profile id must be present and non-blank
            require(listOf(titleId, composerId, contactKeyId, messagesId, adapterId).none { it.isBlank() })
            val contactsJson = json.getJSONObject("contacts")
            // Maps each contact key to its stored string. The set of selected contacts is built
            // from these values.
            val contacts = contactsJson.keys().asSequence().associateWith(contactsJson::getString)
            val mode = ChatMode.valueOf(json.getString("mode"))
            val profile = ChatProfile(
                titleId = titleId,
                composerId = composerId,
                contactKeyId = contactKeyId,
                messagesId = messagesId,
                adapterId = adapterId,
            )
            AppRule(packageName, mode, profile, contacts.values.toSet(), contacts)
        }.getOrDefault(AppRule(packageName))
    }

    /**
     * Stored under schema version 2. When the rule has no profile, empty ids are written, and
     * rule() rejects these as blank. Such a rule therefore reads back as the default
     * AppRule(packageName).
     */
    fun save(rule: AppRule) {
        val json = JSONObject()
            .put("schemaVersion", 2)
            .put("mode", rule.mode.name)
            .put("titleId", rule.profile?.titleId.orEmpty())
            .put("composerId", rule.profile?.composerId.orEmpty())
            .put("contactKeyId", rule.profile?.contactKeyId.orEmpty())
            .put("messagesId", rule.profile?.messagesId.orEmpty())
            .put("adapterId", rule.profile?.adapterId.orEmpty())
            .put("contacts", JSONObject(rule.selectedContacts))
        prefs.edit().putString("rule_${rule.packageName}", json.toString()).apply()
    }

}
