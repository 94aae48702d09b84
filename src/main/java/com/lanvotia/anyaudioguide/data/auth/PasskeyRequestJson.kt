package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

private val webAuthnJson = Json { ignoreUnknownKeys = true }

/**
 * Request JSON from the server may wrap the standard WebAuthn fields under `publicKey`,
 * while Credential Manager expects the options object itself.
 * If the top-level object has a `publicKey` object, pass that object only.
 */
fun webAuthnOptionsForCredentialManager(raw: String): String {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return raw
    // Text that is not a JSON object is passed on trimmed, for Credential Manager to reject.
    val root = runCatching { webAuthnJson.parseToJsonElement(trimmed).jsonObject }.getOrNull() ?: return trimmed
    val publicKey = root["publicKey"] as? JsonObject ?: return trimmed
    // {"publicKey":{"challenge":"x"}} becomes {"challenge":"x"}.
    return publicKey.toString()
}
