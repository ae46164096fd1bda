/*
 * Keeps the subscription list in one JSON file in configDir and each subscription's links in a
 * text file named by its id. Every change reads the whole list, edits it in memory and writes it
 * back. Those reads fail loudly, so an unreadable file is never overwritten by a shortened list.
 */
package com.zensavan.core.data

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SubscriptionStorage(private val configDir: Path) {

    private val subsFile = configDir.resolve("zensavan_subscriptions.json")
    /**
     * ignoreUnknownKeys lets a file with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // A failed read gives an empty list, unless failOnError asks for the error, as before a save.
    fun getSubscriptions(failOnError: Boolean = false): List<SubscriptionItem> {
        return try {
            if (!subsFile.exists()) return emptyList()
            val text = subsFile.readText()
            if (text.isBlank()) return emptyList()
            json.decodeFromString(text)
        } catch (e: Throwable) {
            if (failOnError) throw e
            emptyList()
        }
    }

    private fun saveSubscriptions(list: List<SubscriptionItem>) {
        configDir.createDirectories()
        val text = json.encodeToString(list)
        subsFile.writeText(text)
    }

    fun addSubscription(item: SubscriptionItem) {
        val list = getSubscriptions(failOnError = true).toMutableList()
        if (list.any { it.id == item.id }) return // ID collision avoid
        list.add(item)
        saveSubscriptions(list)
    }

    fun updateSubscription(item: SubscriptionItem) {
        val list = getSubscriptions(failOnError = true).toMutableList()
        val idx = list.indexOfFirst { it.id == item.id }
        // An unknown id is ignored and nothing is written.
        if (idx >= 0) {
            list[idx] = item
            saveSubscriptions(list)
        }
    }

    fun removeSubscription(id: String) {
        val list = getSubscriptions(failOnError = true).filter { it.id != id }
        saveSubscriptions(list)
        // Also delete the text file with the links if exists
        val linksFile = linksFile(id)
        // A failed delete is swallowed, after the list has already been saved.
        runCatching { Files.deleteIfExists(linksFile) }
    }

    // Per-subscription links
    private fun linksFile(subscriptionId: String) = configDir.resolve("sub_links_$subscriptionId.txt")

    fun getLinksForSubscription(subscriptionId: String): List<String> {
        val f = linksFile(subscriptionId)
        if (!f.exists()) return emptyList()
        // Each line is trimmed, so a carriage return from Windows line endings is dropped, and
        // blank lines are skipped; for example "a\r\n\nb" gives [a, b].
        return f.readText().split("\n").map { it.trim() }.filter { it.isNotBlank() }
    }

    fun setLinksForSubscription(subscriptionId: String, links: List<String>) {
        val f = linksFile(subscriptionId)
        configDir.createDirectories()
        // This overwrites the whole file and stores the links untrimmed, so trimming happens only
        // on read.
        f.writeText(links.joinToString("\n"))
    }
    
    fun getAllSubscriptionLinks(): List<String> {
        // This uses the lenient read, so a broken list file gives no links rather than an error.
        val list = getSubscriptions()
        // Only enabled subscriptions give links.
        return list.filter { it.enabled }.flatMap { getLinksForSubscription(it.id) }
    }
}
