/*
 * Keeps the most recent 60 diagnostic events in memory and saves them as a JSON array in the
 * "window_diagnostics" preferences, so the event log survives process restarts. initialize loads
 * saved events once and marks a new session. Events added before that stay in memory only until
 * the next write. Every method is synchronized on the object.
 */
package com.example.slang

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

object WindowDiagnostics {
    private const val limit = 60
    private val events = ArrayDeque<JSONObject>()
    private var storage: SharedPreferences? = null
    /**
     * sessionMs in each event is measured from this moment, when the object is first initialized.
     */
    private val started = SystemClock.elapsedRealtime()

    @Synchronized
    fun initialize(context: Context) {
        // Later calls return at once, so saved events are loaded only once.
        if (storage != null) return
        val preferences = context.getSharedPreferences("window_diagnostics", Context.MODE_PRIVATE)
        val recovered = runCatching { JSONArray(preferences.getString("events", "[]")) }.getOrDefault(JSONArray())
        // Keeps only the last 60 saved entries. For example, 75 saved entries load indexes 15
        // through 74. Entries that are not objects are skipped.
        for (index in maxOf(0, recovered.length() - limit) until recovered.length()) {
            recovered.optJSONObject(index)?.let(events::addLast)
        }
        storage = preferences
        add("session_started")
    }

    @Synchronized
    fun add(stage: String, elapsedMs: Long? = null, matches: Int? = null) {
        // When the buffer is full, the oldest events are dropped. It can hold more than the limit
        // when initialize loads saved events after some were added.
        while (events.size >= limit) events.removeFirst()
        events.addLast(JSONObject()
            .put("stage", stage)
            .put("sessionMs", SystemClock.elapsedRealtime() - started)
            .putOpt("elapsedMs", elapsedMs)
            .putOpt("matches", matches))
        // Before initialize, storage is null, so nothing is written.
        storage?.edit()
            ?.putString("events", JSONArray(events.toList()).toString())
            ?.apply()
    }

    @Synchronized
    fun flush(): Boolean = storage?.edit()
        ?.putString("events", JSONArray(events.toList()).toString())
        ?.commit() == true

    @Synchronized
    fun report(context: Context): String {
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        // The report is pretty-printed with an indent of two spaces.
        return JSONObject()
            .put("format", "yo-diagnostics")
            .put("version", 1)
            .put("platform", "android")
            .put("appVersion", version)
            .put("model", Build.MODEL)
            .put("osVersion", Build.VERSION.RELEASE)
            .put("events", JSONArray(events.toList()))
            .toString(2)
    }
}
