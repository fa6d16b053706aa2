/*
 * Describes one release, valid only with a version starting with a digit (at most 64 characters),
 * a lowercase 64-hex sha256, and 1 byte to 2 MiB.
 */
package com.example.slang

data class DictionaryReleaseMetadata(
    val version: String,
    val sha256: String,
    val bytes: Int,
) {
    val etag: String
        get() = "\"$sha256\""

    val valid: Boolean
        get() = version.matches(versionPattern) &&
            sha256.matches(shaPattern) &&
            bytes in 1..MAX_RELEASE_BYTES

    companion object {
        private const val MAX_RELEASE_BYTES = 2 * 1024 * 1024
        private val versionPattern = Regex("""[0-9][A-Za-z0-9._-]{0,63}""")
        private val shaPattern = Regex("""[a-f0-9]{64}""")
    }
}
