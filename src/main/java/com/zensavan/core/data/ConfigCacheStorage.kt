/*
 * Caches a ConfigResponse as JSON in a file under configDir and reads it back; save creates the
 * directory before writing, replacing any earlier cache.
 */
package com.zensavan.core.data

import com.zensavan.core.api.ConfigResponse
import kotlinx.serialization.json.Json
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

class ConfigCacheStorage(
    private val configDir: Path,
    private val file: Path = configDir.resolve("config_cache.json"),
) {

    private val json = Json {
        // Неизвестные поля в кэше просто игнорируем, не падаем.
        ignoreUnknownKeys = true
        // Fields still at their default values are left out of the file and restored from defaults
        // on decode.
        encodeDefaults = false
    }

    fun save(config: ConfigResponse) {
        Files.createDirectories(configDir)
        val text = json.encodeToString(ConfigResponse.serializer(), config)
        Files.writeString(file, text, StandardCharsets.UTF_8)
    }

    /**
     * A missing file, a read error or a decode error all give null.
     */
    fun get(): ConfigResponse? = runCatching {
        if (!Files.exists(file)) return null
        val text = Files.readString(file)
        json.decodeFromString(ConfigResponse.serializer(), text)
    }.getOrNull()
}
