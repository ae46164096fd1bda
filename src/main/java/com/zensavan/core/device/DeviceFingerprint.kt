package com.zensavan.core.device

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.UUID

/**
 * Stable id of this machine: the lowercase hex SHA-256 of /etc/machine-id, or, where that file is
 * missing or blank, of a random UUID written once to configDir/device_id.
 */
class DeviceFingerprint(
    private val configDir: Path,
    private val machineIdFile: Path = Path.of("/etc/machine-id"),
) {
    private val deviceIdFile = configDir.resolve("device_id")

    fun get(): String {
        // /etc/machine-id wins, so device_id is read or created only when that file is missing or
        // blank.
        val source = readTrimmed(machineIdFile) ?: readTrimmed(deviceIdFile) ?: run {
            val id = UUID.randomUUID().toString()
            // The directory is created here so that the first run in a new configDir can write
            // device_id.
            Files.createDirectories(configDir)
            Files.writeString(deviceIdFile, id, StandardCharsets.UTF_8)
            id
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(StandardCharsets.UTF_8))
        // 32 digest bytes give 64 hex characters; "%02x" prints a negative byte as two digits,
        // e.g. -1 as "ff".
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Any read error, a missing file among them, and whitespace-only content both count as no
     * value.
     */
    private fun readTrimmed(file: Path): String? =
        runCatching { Files.readString(file).trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
}
