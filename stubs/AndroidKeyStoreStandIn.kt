/*
 * Stands in for the Android Keystore, the device's key store that Robolectric lacks. A plain
 * java.security.Provider named "AndroidKeyStore" with what DeviceReport.keys() uses: a KeyStore
 * whose getEntry gives a PrivateKeyEntry per alias, and a KeyPairGenerator "EC" that reads the
 * alias and curve from a KeyGenParameterSpec and keeps the new pair under that alias. Keys live in
 * memory (the JDK's EC keys), not in secure hardware. install() registers it with
 * Security.addProvider, as the platform registers its own at process start; call it before the app
 * runs.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val pairs: MutableMap<String, KeyPair> = ConcurrentHashMap()

        /**
         * Registers a fresh stand-in (no keys, like a new device), replacing one registered
         * earlier, e.g. by a previous test.
         */
        @JvmStatic
        fun install() {
            Security.removeProvider(NAME)
            pairs.clear()
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }

    /** The certificate of an entry: only its public key is used, as by DeviceReport. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String?) = Unit
        override fun toString() = "KeyCertificate(${key.algorithm})"
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        // The JDK's EC generator makes the pair on the spec's curve (P-256 when none is named).
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            val curve = spec.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1")
            return KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()
                .also { pairs[spec.keystoreAlias] = it }
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit

        // Without this the default asks for a password for a key entry.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            pairs[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(KeyCertificate(it.public))) }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { KeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = if (alias in pairs) Date() else null
        override fun engineContainsAlias(alias: String) = alias in pairs
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys.toList())
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = alias in pairs
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineDeleteEntry(alias: String) {
            pairs.remove(alias)
        }

        // Keys come only from the generator, as on a device for non-exportable keys.
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) =
            throw UnsupportedOperationException()
    }
}
