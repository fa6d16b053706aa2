/*
 * The chat apps offered for the window-reading test on debuggable builds, package to brand, in
 * the order the settings screen lists them. Brands use the spellings of the settings screen's icon
 * fallbacks. discordComposerVisible tells a Discord chat from its other screens.
 */
package com.example.slang

val testWindowApps = mapOf(
    "com.snapchat.android" to "Snapchat",
    "com.whatsapp" to "WhatsApp",
    "org.telegram.messenger" to "Telegram",
    "com.instagram.android" to "Instagram",
    "com.facebook.orca" to "Messenger",
    "com.discord" to "Discord",
    "com.viber.voip" to "Viber"
)

/**
 * True when the tree holds a visible editable field that is not a password field: the message
 * composer, which Discord shows only in an open chat.
 */
fun discordComposerVisible(root: ChatNode?): Boolean {
    fun composer(node: ChatNode): Boolean =
        (node.visible && node.editable && !node.password) || node.children().any(::composer)
    return root != null && composer(root)
}
