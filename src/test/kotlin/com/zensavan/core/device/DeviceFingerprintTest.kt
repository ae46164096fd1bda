/*
 * Checks that the fingerprint hashes the trimmed machine id, and that a blank or missing machine
 * id leads to a device_id file written once and reused.
 */
package com.zensavan.core.device

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DeviceFingerprintTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Same hex encoding as the production code; toByteArray uses UTF-8 by default.
     */
    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun `the fingerprint is the hash of the machine id`() {
        val idFile = Files.writeString(dir.resolve("machine-id"), "abc123\n")

        assertEquals(sha256("abc123"), DeviceFingerprint(dir, idFile).get())
    }

    @Test
    fun `without a machine id a device_id is written once and reused`() {
        // A blank machine id counts as missing.
        val blank = Files.writeString(dir.resolve("machine-id"), " \n")
        val first = DeviceFingerprint(dir.resolve("cfg"), blank).get()

        val deviceId = Files.readString(dir.resolve("cfg/device_id"))
        assertEquals(sha256(deviceId), first)
        // A second instance with no machine-id file reads the saved device_id and gives the same
        // value.
        assertEquals(first, DeviceFingerprint(dir.resolve("cfg"), dir.resolve("missing")).get())
    }
}
