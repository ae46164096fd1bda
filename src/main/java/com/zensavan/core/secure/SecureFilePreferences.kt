/*
 * Keeps a fixed set of settings and credentials as one JSON object in a single file, encrypted
 * with AES-GCM under a key derived from the device fingerprint. Nothing is cached, so every
 * property read decrypts and parses the whole file. Every setter reads the current payload, copies
 * it with one field changed, and re-encrypts and rewrites the file with a fresh IV. A missing,
 * malformed or undecryptable file reads as an empty payload, so the next write replaces it.
 */
package com.zensavan.core.secure

import com.zensavan.core.device.DeviceFingerprint
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SecureFilePreferences(
    private val configDir: Path,
    private val deviceFingerprint: DeviceFingerprint,
    private val file: Path = configDir.resolve("secure_prefs.json.enc"),
) : SecurePreferences {
    /**
     * Unknown keys are ignored, so JSON with extra fields still decodes. Defaults and nulls are
     * not written, so unset fields are simply absent from the stored JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }

    @Serializable
    private data class Payload(
        val baseUrlOverride: String? = null,
        val userAgent: String? = null,
        val configPath: String? = null,
        val authNote: String? = null,
        val accessToken: String? = null,
        val login: String? = null,
        val passwordForSession: String? = null,
        val amneziaPrivateKey: String? = null,
    )

    /**
     * Any failure returns an empty Payload instead of throwing. That covers a missing file, bad
     * Base64, a tag mismatch after the fingerprint changes, or invalid JSON.
     */
    private fun loadPayload(): Payload {
        return try {
            val content = Files.readString(file)
            if (content.isBlank()) return Payload()
            // With limit = 2 the split happens only at the first colon. The Base64 alphabet has no
            // colon, so two parts match the iv:ciphertext layout written by savePayload.
            val parts = content.split(":", limit = 2)
            if (parts.size != 2) return Payload()
            val ivB64 = parts[0]
            val cipherB64 = parts[1]
            val key = deriveKey()
            val iv = Base64.getDecoder().decode(ivB64)
            val cipherBytes = Base64.getDecoder().decode(cipherB64)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // 128 is the GCM tag length in bits, and doFinal throws if the tag does not verify
            // against this key and IV.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            val plain = String(cipher.doFinal(cipherBytes), Charsets.UTF_8)
            json.decodeFromString<Payload>(plain)
        } catch (e: Throwable) {
            Payload()
        }
    }

    private fun savePayload(payload: Payload) {
        Files.createDirectories(configDir)
        val key = deriveKey()
        // A new random 12-byte IV is made on every save, because GCM must never reuse an IV with
        // the same key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val plain = json.encodeToString(payload)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val cipherBytes = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val ivB64 = Base64.getEncoder().encodeToString(iv)
        val cipherB64 = Base64.getEncoder().encodeToString(cipherBytes)
        // File layout: base64(iv):base64(ciphertext)
        val out = "$ivB64:$cipherB64"
        // writeString replaces any existing content of the file.
        Files.writeString(file, out, Charsets.UTF_8)
    }

    private fun deriveKey(): SecretKey {
        val fingerprint = deviceFingerprint.get()
        val salt = "zensavan-linux-secure-prefs".toByteArray(Charsets.UTF_8)
        // PBKDF2 runs 100,000 iterations to give a 256-bit AES key. The salt is constant, so the
        // key depends only on the fingerprint and is derived again on every load and save.
        val spec = PBEKeySpec(fingerprint.toCharArray(), salt, 100_000, 256)
        val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val keyBytes = skf.generateSecret(spec).encoded
        return SecretKeySpec(keyBytes, "AES")
    }

    private fun getPayload(): Payload = loadPayload()

    private fun setPayload(value: Payload) = savePayload(value)

    override var baseUrl: String
        get() {
            val override = getPayload().baseUrlOverride?.trim()
            if (!override.isNullOrEmpty()) return override
            val fromEnv = System.getenv("ZENSAVAN_API_SERVER_IP")?.trim().orEmpty()
            if (fromEnv.isNotEmpty()) return "https://$fromEnv"
            return DEFAULT_BASE_URL
        }
        set(value) {
            // Blank input is stored as null, so setting "" removes the override and the getter
            // falls back to the environment or the default.
            setPayload(getPayload().copy(baseUrlOverride = value.trim().ifEmpty { null }))
        }
    override var userAgent: String?
        get() = getPayload().userAgent
        set(value) { setPayload(getPayload().copy(userAgent = value)) }
    override var configPath: String?
        get() = getPayload().configPath
        set(value) { setPayload(getPayload().copy(configPath = value)) }
    override var authNote: String?
        get() = getPayload().authNote
        set(value) { setPayload(getPayload().copy(authNote = value)) }
    override var accessToken: String?
        get() = getPayload().accessToken
        set(value) { setPayload(getPayload().copy(accessToken = value)) }
    override var login: String?
        get() = getPayload().login
        set(value) { setPayload(getPayload().copy(login = value)) }
    override var passwordForSession: String?
        get() = getPayload().passwordForSession
        set(value) { setPayload(getPayload().copy(passwordForSession = value)) }

    override var amneziaPrivateKey: String?
        get() = getPayload().amneziaPrivateKey
        set(value) { setPayload(getPayload().copy(amneziaPrivateKey = value)) }

    /**
     * Only accessToken, login and passwordForSession are cleared, while the other settings and
     * amneziaPrivateKey are kept.
     */
    override fun clearCredentials() {
        setPayload(
            getPayload().copy(
                accessToken = null,
                login = null,
                passwordForSession = null,
            ),
        )
    }

    override fun clearAll() {
        // Writes an empty payload without reading the old one, so the file is replaced even if it
        // could not be decrypted.
        setPayload(Payload())
    }

    companion object {
        private const val DEFAULT_BASE_URL = "https://api.service.example"
    }
}
