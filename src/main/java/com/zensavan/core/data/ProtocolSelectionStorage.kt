/*
 * Keeps the last selected protocol and three list indices in one JSON file under configDir. No
 * state is held in memory: each getter reloads the file, and each setter loads it, copies the
 * Payload with one field changed and saves it whole, so the other fields keep their stored values.
 */
package com.zensavan.core.data

import com.zensavan.core.ui.ProtocolType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

class ProtocolSelectionStorage(
    private val configDir: Path,
) {

    private val json = Json { ignoreUnknownKeys = true }
    private val file: Path = configDir.resolve("protocol_selection.json")

    @Serializable
    private data class Payload(
        val lastSelectedProtocol: String? = null,
        val lastSelectedLinkIndex: Int = 0,
        val lastSelectedCustomNodeIndex: Int = 0,
        val lastSelectedAmneziaNodeIndex: Int = 0,
    )

    /**
     * A missing, blank or undecodable file gives a Payload with all defaults: a null protocol and
     * every index 0.
     */
    private fun load(): Payload {
        return runCatching {
            if (!Files.exists(file)) return Payload()
            val text = Files.readString(file, StandardCharsets.UTF_8)
            if (text.isBlank()) return Payload()
            json.decodeFromString(Payload.serializer(), text)
        }.getOrDefault(Payload())
    }

    private fun save(p: Payload) {
        Files.createDirectories(configDir)
        Files.writeString(file, json.encodeToString(Payload.serializer(), p), StandardCharsets.UTF_8)
    }

    var lastSelectedProtocol: ProtocolType?
        get() {
            val p = load()
            // The stored name is matched against ProtocolType entry names; a name with no matching
            // entry reads as null rather than failing.
            return p.lastSelectedProtocol?.let { name -> ProtocolType.entries.firstOrNull { it.name == name } }
        }
        set(value) {
            val p = load()
            save(p.copy(lastSelectedProtocol = value?.name))
        }

    /**
     * Negative values are clamped to 0 on both read and write, so setting -3 stores 0 and a stored
     * -3 reads back as 0.
     */
    var lastSelectedLinkIndex: Int
        get() = load().lastSelectedLinkIndex.coerceAtLeast(0)
        set(value) {
            val p = load()
            save(p.copy(lastSelectedLinkIndex = value.coerceAtLeast(0)))
        }

    var lastSelectedCustomNodeIndex: Int
        get() = load().lastSelectedCustomNodeIndex.coerceAtLeast(0)
        set(value) {
            val p = load()
            save(p.copy(lastSelectedCustomNodeIndex = value.coerceAtLeast(0)))
        }

    var lastSelectedAmneziaNodeIndex: Int
        get() = load().lastSelectedAmneziaNodeIndex.coerceAtLeast(0)
        set(value) {
            val p = load()
            save(p.copy(lastSelectedAmneziaNodeIndex = value.coerceAtLeast(0)))
        }
}
