/*
 * The open-chat profile for Snapchat: view ids of the message list, the composer and the bar that
 * holds it, checked against one release only. matchesSnapchatInstallation tells whether the
 * installed app is that release, so other versions are never read with these ids.
 */
package com.example.slang

import android.content.pm.PackageManager

object SnapchatChat {
    val profile = OpenChatProfile(
        composerId = "com.snapchat.android:id/chat_input_text_field",
        messagesId = "com.snapchat.android:id/chat_message_list",
        composerAnchorId = "com.snapchat.android:id/chat_input_bar",
        adapterId = "snapchat-open-$VALIDATED_SNAPCHAT_VERSION"
    )
}

/**
 * The release the profile's ids were validated for.
 */
private const val VALIDATED_SNAPCHAT_VERSION = "13.20.0.41"

/**
 * False when Snapchat is missing or its version name differs from the validated one.
 */
fun matchesSnapchatInstallation(packageManager: PackageManager): Boolean =
    runCatching { packageManager.getPackageInfo("com.snapchat.android", 0).versionName }.getOrNull() == VALIDATED_SNAPCHAT_VERSION
