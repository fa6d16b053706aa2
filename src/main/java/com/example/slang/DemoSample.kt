/*
 * Lists the demo scenarios, each carrying a display label.
 */
package com.example.slang

/** Canned demo scenarios. */
enum class DemoSample(val label: String) {
    EXAM("Eksam"),
    DINNER("Õhtusöök"),
    LAUGH("Naeruemoji")
}
