/*
 * Provides a JCA provider named "AndroidKeyStore" for the JVM, whose KeyStore and AES KeyGenerator
 * share one in-memory map from alias to key. A key made through the generator is stored under the
 * alias its spec names, and the store then returns it by that alias. install empties the map each
 * time but registers the provider once per JVM, so no key carries over from one test to the next.
 */
package com.lanvotia.anyaudioguide

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Stand-in for the device's Android keystore, which Robolectric lacks: an in-memory
 * "AndroidKeyStore" provider holding AES keys, so EncryptedSharedPreferences can run.
 */
object KeystoreStandIn {
    /**
     * This is the single map behind every StoreSpi and AesSpi instance, since the JCA creates new
     * instances for each getInstance call.
     */
    private val keys = mutableMapOf<String, Key>()

    /** Installs the provider, with no keys: each test starts as a freshly installed app. */
    fun install() {
        keys.clear()
        // The null check keeps repeated installs from registering the provider a second time.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(ProviderImpl())
    }

    /**
     * The JCA finds services by "Type.Algorithm" keys and builds the named classes by reflection,
     * so StoreSpi and AesSpi need public no-argument constructors. Only AES is offered, so any
     * other algorithm requested from this provider fails.
     */
    class ProviderImpl : Provider("AndroidKeyStore", 1.0, "keystore stand-in") {
        init {
            put("KeyStore.AndroidKeyStore", StoreSpi::class.java.name)
            put("KeyGenerator.AES", AesSpi::class.java.name)
        }
    }

    /**
     * Holds secret keys only: certificate lookups return null, certificate and raw-byte entries
     * throw, and load and store do nothing because the map exists in memory only.
     */
    class StoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * toList takes a snapshot, so keys added or removed later do not change an enumeration
         * already handed out.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    }

    class AesSpi : KeyGeneratorSpi() {
        private var alias = "key"
        private var size = 256
        override fun engineInit(random: SecureRandom?) {}
        /**
         * With no spec the defaults stand (alias "key", 256 bits). A spec's key size replaces the
         * default only when it is positive, so a spec with size 0 still yields a 256-bit key.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // KeyGenParameterSpec, read by name: each Robolectric sandbox loads its own copy of the class.
            val spec = params ?: return
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            (spec.javaClass.getMethod("getKeySize").invoke(spec) as Int).let { if (it > 0) size = it }
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun engineGenerateKey(): SecretKey {
            // SunJCE makes the actual key material and rejects AES sizes other than 128, 192 and
            // 256. The new key replaces any earlier key under the same alias.
            val generator = KeyGenerator.getInstance("AES", "SunJCE")
            generator.init(size)
            return generator.generateKey().also { keys[alias] = it }
        }
    }
}
