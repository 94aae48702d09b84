package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * STRONG-biometric–bound AES-GCM key (Keystore, `setUserAuthenticationRequired`) encrypts the
 * "<email>\u0000<password>" blob stored in EncryptedSharedPreferences. Encrypt/decrypt Ciphers
 * are only obtainable via [newEncryptCipherOrNull] / [newDecryptCipherOrNull]; callers must unlock
 * them through [androidx.biometric.BiometricPrompt] before use.
 */
@Singleton
class BiometricLoginManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    private val _enabled = MutableStateFlow(readEnabledFlag())
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** Last successfully enrolled login email. */
    private val _enrolledEmail = MutableStateFlow(readEnrolledEmail())
    val enrolledEmailFlow: StateFlow<String?> = _enrolledEmail.asStateFlow()

    fun isEnabled(): Boolean = _enabled.value

    /** True when BIOMETRIC_STRONG authentication can be used on this device. */
    fun isHardwareAvailable(): Boolean =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /** Fresh ENCRYPT_MODE cipher for enrolling; require STRONG biometric on the prompt. */
    fun newEncryptCipherOrNull(): Cipher? =
        try {
            Cipher.getInstance(TRANSFORMATION).apply {
                // No IV is passed. The provider picks a fresh random one, which saveCredentials
                // reads back from cipher.iv and stores.
                init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            }
        } catch (e: Exception) {
            null
        }

    /** DECRYPT_MODE cipher bound to stored IV; prompt before decrypting a login. */
    fun newDecryptCipherOrNull(): Cipher? {
        // Without a stored IV nothing was enrolled, so no decrypt cipher is offered.
        val iv = readIv() ?: return null
        val key = runCatching { keyStore.getKey(KEY_ALIAS, null) as? SecretKey }.getOrNull() ?: return null
        return try {
            Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
            }
        } catch (e: KeyPermanentlyInvalidatedException) {
            // A key invalidated by a new biometric enrollment can never decrypt again, so stored
            // credentials and the key are wiped.
            clear()
            null
        } catch (e: Exception) {
            null
        }
    }

    /** Encrypt and persist credentials using [cipher] obtained from a successful biometric prompt. */
    fun saveCredentials(cipher: Cipher, email: String, password: String) {
        val encrypted = try {
            // NUL separates the two fields. decryptCredentials splits at the first NUL, so the
            // password may contain NUL but the email must not.
            val payload = "$email\u0000$password"
            cipher.doFinal(payload.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            // On encryption failure nothing is persisted, and the enabled state and email stay
            // unchanged.
            return
        }
        // Ciphertext, IV and email go in one edit so they are replaced together. A new enrollment
        // also clears any earlier opt-out.
        prefs().edit()
            .putString(KEY_CIPHERTEXT, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString(KEY_EMAIL, BiometricEmailMatch.normalize(email))
            .putBoolean(KEY_ENABLED, true)
            .remove(KEY_ENROLL_OFFER_OPTED_OUT)
            .apply()
        _enabled.value = true
        _enrolledEmail.value = BiometricEmailMatch.normalize(email)
    }

    /** Email saved at last enrollment, or null if not enrolled / no email was stored. */
    fun enrolledEmail(): String? = _enrolledEmail.value

    /**
     * With an enrolled email, true only when [typedEmail] matches it. Without one, true when
     * biometric login is enabled and [typedEmail] contains "@".
     */
    fun matchesEnrolledEmail(typedEmail: String): Boolean {
        val enrolled = enrolledEmail()
        if (!enrolled.isNullOrBlank()) {
            return BiometricEmailMatch.matches(typedEmail, enrolled)
        }
        // The loose "@" check applies only to enrollments that stored no email.
        if (!isEnabled()) return false
        // Enrollment without a stored email: accept any address-like input.
        val typed = BiometricEmailMatch.normalize(typedEmail)
        return typed.contains("@")
    }

    /**
     * Decrypt a "<email>\u0000<password>" blob using [cipher] after a successful biometric prompt.
     */
    fun decryptCredentials(cipher: Cipher): Pair<String, String>? {
        val b64 = prefs().getString(KEY_CIPHERTEXT, null) ?: return null
        val encrypted = Base64.decode(b64, Base64.NO_WRAP) ?: return null
        return try {
            val plain = String(cipher.doFinal(encrypted), Charsets.UTF_8)
            val sep = plain.indexOf('\u0000')
            // A blob without the separator yields null instead of a guessed split.
            if (sep < 0) null else plain.substring(0, sep) to plain.substring(sep + 1)
        } catch (e: KeyPermanentlyInvalidatedException) {
            clear()
            null
        } catch (e: Exception) {
            null
        }
    }

    /** Remove stored credentials, key, and disable the prompt. */
    fun clear() {
        // Preserve a prior "don't offer to enable" opt-out across the reset.
        val optedOutOfEnrollOffer = hasOptedOutOfEnrollOffer()
        // Clearing erases every entry, including the opt-out, so it is captured above and restored
        // below.
        prefs().edit().clear().apply()
        // Deletion failure is ignored. With prefs cleared there is no IV, so no decrypt cipher can
        // be produced.
        runCatching { keyStore.deleteEntry(KEY_ALIAS) }
        _enabled.value = false
        _enrolledEmail.value = null
        if (optedOutOfEnrollOffer) markOptedOutOfEnrollOffer()
    }

    /** True when the user declined the post-login biometric enrollment offer. */
    fun hasOptedOutOfEnrollOffer(): Boolean = prefs().getBoolean(KEY_ENROLL_OFFER_OPTED_OUT, false)

    fun markOptedOutOfEnrollOffer() {
        prefs().edit().putBoolean(KEY_ENROLL_OFFER_OPTED_OUT, true).apply()
    }

    fun clearOptedOutOfEnrollOffer() {
        prefs().edit().remove(KEY_ENROLL_OFFER_OPTED_OUT).apply()
    }

    /**
     * Enabled also requires stored ciphertext, so a flag left without data reads as disabled.
     */
    private fun readEnabledFlag(): Boolean =
        prefs().getBoolean(KEY_ENABLED, false) && prefs().contains(KEY_CIPHERTEXT)

    private fun readEnrolledEmail(): String? =
        prefs().getString(KEY_EMAIL, null)?.takeIf { it.isNotBlank() }

    private fun readIv(): ByteArray? =
        prefs().getString(KEY_IV, null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    private fun getOrCreateKey(): SecretKey {
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .apply {
                // On API 30+, timeout 0 with STRONG biometric requires a prompt for every cipher
                // use. Older versions express per-use auth as validity -1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setUserAuthenticationParameters(
                        0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG,
                    )
                } else {
                    setUserAuthenticationValidityDurationSeconds(-1)
                }
            }
            .setInvalidatedByBiometricEnrollment(true)
            .build()
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).run {
            init(spec)
            return generateKey()
        }
    }

    /**
     * A new handle is built on every call, but all reads and writes go to the same encrypted file.
     */
    private fun prefs(): SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            SECURE_PREFS_NAME,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    companion object {
        private const val KEY_ALIAS = "biometric_login_key"
        private const val SECURE_PREFS_NAME = "biometric_login_secure"
        private const val KEY_CIPHERTEXT = "ciphertext"
        private const val KEY_IV = "iv"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_EMAIL = "email"
        private const val KEY_ENROLL_OFFER_OPTED_OUT = "enroll_offer_opted_out"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        // Encryption uses the provider's default tag length, so decryption must pass this same 128
        // bits.
        private const val GCM_TAG_LENGTH_BITS = 128
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    }
}
