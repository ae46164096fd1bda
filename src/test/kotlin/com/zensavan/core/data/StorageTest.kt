/*
 * Checks the two file-backed stores. ProtocolSelectionStorage is tested across instances and with
 * a corrupt file. SubscriptionStorage is tested on duplicates, link cleanup, updates, the enabled
 * flag and removal.
 */
package com.zensavan.core.data

import com.zensavan.core.ui.ProtocolType
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StorageTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `protocol selection keeps each field and survives a broken file`() {
        val storage = ProtocolSelectionStorage(dir.resolve("cfg"))
        storage.lastSelectedProtocol = ProtocolType.Amnezia
        storage.lastSelectedLinkIndex = 2
        // A negative index is stored but reads back as 0.
        storage.lastSelectedCustomNodeIndex = -4
        storage.lastSelectedAmneziaNodeIndex = 1

        val again = ProtocolSelectionStorage(dir.resolve("cfg"))
        assertEquals(ProtocolType.Amnezia, again.lastSelectedProtocol)
        assertEquals(2, again.lastSelectedLinkIndex)
        assertEquals(0, again.lastSelectedCustomNodeIndex)
        assertEquals(1, again.lastSelectedAmneziaNodeIndex)

        // After the file is corrupted the protocol reads as null, and a later write still takes
        // effect.
        Files.writeString(dir.resolve("cfg/protocol_selection.json"), "{broken")
        assertNull(again.lastSelectedProtocol)
        again.lastSelectedLinkIndex = 3
        assertEquals(3, again.lastSelectedLinkIndex)
    }

    @Test
    fun `subscriptions are added once, updated, removed with their links`() {
        val storage = SubscriptionStorage(dir)
        storage.addSubscription(SubscriptionItem("a", "First", "http://127.0.0.1/a"))
        // A second item with an existing id is ignored, so the first keeps its name.
        storage.addSubscription(SubscriptionItem("a", "Duplicate", "http://127.0.0.1/x"))
        storage.addSubscription(SubscriptionItem("b", "Second", "http://127.0.0.1/b"))
        // When links are saved, a trailing carriage return is trimmed and the empty line is
        // dropped.
        storage.setLinksForSubscription("a", listOf("vless://1", "vless://2\r", ""))
        storage.setLinksForSubscription("b", listOf("vless://3"))

        assertEquals(listOf("First", "Second"), storage.getSubscriptions().map { it.name })
        assertEquals(listOf("vless://1", "vless://2"), storage.getLinksForSubscription("a"))
        // The combined list keeps subscription order, then link order within each.
        assertEquals(listOf("vless://1", "vless://2", "vless://3"), storage.getAllSubscriptionLinks())

        // The update keeps b in its place at index 1, and disabling it drops its link from the
        // combined list.
        storage.updateSubscription(SubscriptionItem("b", "Second", "http://127.0.0.1/b", lastUpdated = 5, enabled = false))
        assertEquals(5L, storage.getSubscriptions()[1].lastUpdated)
        assertEquals(listOf("vless://1", "vless://2"), storage.getAllSubscriptionLinks())

        storage.removeSubscription("a")
        assertEquals(listOf("b"), storage.getSubscriptions().map { it.id })
        // Removing a subscription also deletes its links file, named after the id.
        assertFalse(Files.exists(dir.resolve("sub_links_a.txt")))
    }
}
