/*
 * What ChatAccess needs from the service, read live on each call: the focused app root, the
 * current access flags, the saved rule of a package and the open-chat profile allowed for it.
 */
package com.example.slang

interface ChatAccessSource {
    fun currentRoot(): ChatNode?
    fun flags(): AccessFlags
    fun rule(packageName: String): AppRule
    /**
     * The open-chat profile for the package, or null when open chats are not allowed there.
     */
    fun openProfile(packageName: String): OpenChatProfile?
}
