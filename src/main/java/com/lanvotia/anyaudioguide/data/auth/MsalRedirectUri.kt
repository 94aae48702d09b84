package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import java.io.ByteArrayInputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale

/**
 * `msauth://{applicationId}/{surrogate}` — surrogate is the signing cert fingerprint
 * encoded as Base64 **SHA-1** (not SHA-256), then URL-encoded.
 *
 * Certificate selection:
 * - Prefer modern APK signing DER from [PackageInfo.signingInfo] (`apkContentsSigners`; fallback to
 *   `signingCertificateHistory` if contents signers are empty), then the legacy signatures.
 * - Several certs may be present. Prefer a **classical** public key (RSA / EC / ECDSA / DSA);
 *   otherwise take the first one.
 */
object MsalRedirectUri {

    /**
     * A SHA-1 digest is 20 bytes, which gives 28 Base64 chars ending in "=". URL encoding turns
     * that into "%3D", and "+" and "/" into "%2B" and "%2F".
     */
    fun fromPackage(context: Context): String {
        val packageName = context.packageName
        val der = signingCert(context)
        val surrogate = sha1Base64(der)
        val encoded = urlEncodeHash(surrogate)
        return "msauth://$packageName/$encoded"
    }

    /** URL-encode Base64 surrogate. */
    fun urlEncodeHash(base64Sha1: String): String =
        URLEncoder.encode(base64Sha1, StandardCharsets.UTF_8.name())

    /** First certificate in [certs] that looks like a classical RSA/EC/ECDSA/DSA key; else first entry. */
    internal fun pickSigningCert(certs: List<ByteArray>): ByteArray {
        // Throws IllegalArgumentException on an empty list.
        require(certs.isNotEmpty()) { "no signing cert" }
        return certs.firstOrNull { isClassicalPublicKey(it) } ?: certs.first()
    }

    private fun signingCert(context: Context): ByteArray {
        val pm = context.packageManager
        val pkg = context.packageName
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
            val signing = info.signingInfo
            val signers = signing?.apkContentsSigners?.takeIf { it.isNotEmpty() }
                ?: signing?.signingCertificateHistory
            // Null or empty signer entries are dropped; if none remain, the legacy path is tried.
            val ders = signers
                ?.mapNotNull { s -> s?.toByteArray()?.takeIf { it.isNotEmpty() } }
                .orEmpty()
            if (ders.isNotEmpty()) return pickSigningCert(ders)
            // No usable modern signer: fall back to the legacy signatures.
        }
        // Reached before API 28, or when the modern signing info yields no usable cert.
        @Suppress("DEPRECATION")
        val sigs = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures
        val ders = sigs
            ?.mapNotNull { s -> s?.toByteArray()?.takeIf { it.isNotEmpty() } }
            .orEmpty()
        require(ders.isNotEmpty()) { "no signing cert" }
        return pickSigningCert(ders)
    }

    internal fun isClassicalPublicKey(der: ByteArray): Boolean =
        try {
            val x509 = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(der)) as X509Certificate
            // Locale.ROOT keeps uppercasing independent of the device locale, so "rsa" always
            // matches "RSA".
            when (x509.publicKey.algorithm.uppercase(Locale.ROOT)) {
                "RSA", "EC", "ECDSA", "DSA" -> true
                else -> false
            }
        } catch (e: Exception) {
            // An unparseable cert is not preferred, but pickSigningCert can still return it as the
            // first entry.
            false
        }

    private fun sha1Base64(cert: ByteArray): String {
        val sha1 = MessageDigest.getInstance("SHA-1").digest(cert)
        // NO_WRAP keeps a trailing newline out of the redirect URI.
        return Base64.encodeToString(sha1, Base64.NO_WRAP)
    }
}
