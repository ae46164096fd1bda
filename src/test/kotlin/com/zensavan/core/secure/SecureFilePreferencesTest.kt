/*
 * Checks that SecureFilePreferences keeps values across instances in an encrypted file tied to the
 * device fingerprint. It also checks how baseUrl chooses between the stored override, the
 * ZENSAVAN_API_SERVER_IP environment variable and the built-in default.
 */
package com.zensavan.core.secure

import com.zensavan.core.device.DeviceFingerprint
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junitpioneer.jupiter.ClearEnvironmentVariable
import org.junitpioneer.jupiter.SetEnvironmentVariable

class SecureFilePreferencesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Each machine id gets its own id file, but all instances share one directory and one
     * preferences file, so only the fingerprint differs.
     */
    private fun prefs(machineId: String): SecureFilePreferences {
        val idFile = dir.resolve("machine-id-$machineId")
        Files.writeString(idFile, machineId)
        return SecureFilePreferences(dir, DeviceFingerprint(dir, idFile))
    }

    @Test
    fun `values survive a new instance and are not readable in the file`() {
        prefs("m1").apply {
            login = "alice-login"
            accessToken = "secret-token"
        }

        val again = prefs("m1")
        assertEquals("alice-login", again.login)
        assertEquals("secret-token", again.accessToken)
        // The file on disk holds neither value in plain text.
        val raw = Files.readString(dir.resolve("secure_prefs.json.enc"))
        assertFalse(raw.contains("alice") || raw.contains("secret"))
    }

    @Test
    fun `another fingerprint reads empty, and clearAll empties`() {
        prefs("m1").userAgent = "UA"
        // The same file read with another fingerprint gives null rather than an error.
        assertNull(prefs("m2").userAgent)

        prefs("m1").clearAll()
        assertNull(prefs("m1").userAgent)
    }

    @Test
    @SetEnvironmentVariable(key = "ZENSAVAN_API_SERVER_IP", value = "127.0.0.9")
    fun `base URL comes from the override, else the environment`() {
        val p = prefs("m1")
        // The override is trimmed; an empty one clears it, and the address then comes from the
        // environment IP with https.
        p.baseUrl = " http://127.0.0.1:8080 "
        assertEquals("http://127.0.0.1:8080", p.baseUrl)
        p.baseUrl = ""
        assertEquals("https://127.0.0.9", p.baseUrl)
    }

    @Test
    @ClearEnvironmentVariable(key = "ZENSAVAN_API_SERVER_IP")
    fun `base URL falls back to the default`() {
        // With the variable cleared, the built-in default is used.
        assertEquals("https://api.service.example", prefs("m1").baseUrl)
    }
}
