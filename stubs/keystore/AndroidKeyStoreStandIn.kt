// Stand-in for Android's "AndroidKeyStore" provider, a device service that Robolectric lacks: an
// in-memory KeyStore and an AES KeyGenerator that takes a KeyGenParameterSpec. The host (tests, the
// launcher) registers it with install(); the app's SecureStore uses it unchanged.
package com.velvelio.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val keys: MutableMap<String, Key> = ConcurrentHashMap()

    fun install() {
        if (Security.getProvider(NAME) != null) return
        Security.addProvider(object : Provider(NAME, "1.0", "in-memory stand-in") {
            init {
                putService(object : Service(this, "KeyStore", NAME, MemoryKeyStore::class.java.name, null, null) {
                    override fun newInstance(constructorParameter: Any?): Any = MemoryKeyStore()
                })
                putService(object : Service(this, "KeyGenerator", "AES", AesKeyGenerator::class.java.name, null, null) {
                    override fun newInstance(constructorParameter: Any?): Any = AesKeyGenerator()
                })
            }
        })
    }

    private class MemoryKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call, unlike Android, which returns when the entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded keys are not kept")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificates are not kept")
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Does nothing here; Android's keystore throws UnsupportedOperationException.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * Accepts any stream and password; Android's keystore throws IllegalArgumentException for
         * a non-null one.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Generates a software AES key and keeps it under the spec's alias, as the device would. */
    private class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("a KeyGenParameterSpec is required")
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialised" }
            val generator = KeyGenerator.getInstance("AES", "SunJCE")
            generator.init(if (spec.keySize > 0) spec.keySize else 256)
            // This is a plain SunJCE key with readable bytes and no limits from the spec's
            // purposes, whereas an Android keystore key gives null from getEncoded.
            return generator.generateKey().also { keys[spec.keystoreAlias] = it }
        }
    }
}
