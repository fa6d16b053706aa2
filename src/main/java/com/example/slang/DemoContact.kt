/*
 * Lists the demo contacts, each with a display label and a shorter name.
 */
package com.example.slang

enum class DemoContact(val label: String, val nameLabel: String) {
    MARI_SCHOOL("Mari · kool", "Mari"),
    JURI("Jüri", "Jüri"),
    MARI_SPORT("Mari · trenn", "Mari")
}
