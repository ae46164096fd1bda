/*
 * Turns a config payload and local availability flags into the ordered protocol tab list, the
 * initially selected tab and the Marzban VLESS links to use. resolveSelectedProtocol picks from a
 * list such as the one resolveAvailableProtocols returns. API protocol strings go through
 * ProtocolType.fromApiValue, and links are kept only when VlessLink.parse accepts them.
 */
package com.zensavan.core.ui

import com.zensavan.core.api.ConfigResponse
import com.zensavan.core.api.MarzbanConfig
import com.zensavan.core.vpn.VlessLink

/**
 * Resolves the set of protocol tabs and Marzban subscription links from API payload + local availability.
 */
object ConfigProtocolResolver {

    /**
     * Order used when the payload declares no recognised protocol, and for appending usable
     * protocols the payload left out.
     */
    private val fallbackOrder = listOf(ProtocolType.Custom, ProtocolType.Amnezia, ProtocolType.Marzban)

    fun resolveMarzbanApiLinks(marzban: MarzbanConfig?): List<String> {
        if (marzban == null) return emptyList()
        val valid = marzban.links.filter { VlessLink.parse(it) != null }
        if (valid.isNotEmpty()) return valid
        // No entry in links parses at this point, so a parseable primaryLink is returned alone; an
        // absent or unparseable one gives an empty list.
        val primary = marzban.primaryLink?.takeIf { VlessLink.parse(it) != null } ?: return emptyList()
        if (marzban.primaryLinkFallback || marzban.links.isEmpty() || valid.isEmpty()) {
            return listOf(primary)
        }
        return emptyList()
    }

    fun resolveAvailableProtocols(
        config: ConfigResponse,
        customAvailable: Boolean,
        amneziaAvailable: Boolean,
        marzbanAvailable: Boolean
    ): List<ProtocolType> {
        val usable = buildSet {
            if (customAvailable) add(ProtocolType.Custom)
            if (amneziaAvailable) add(ProtocolType.Amnezia)
            if (marzbanAvailable) add(ProtocolType.Marzban)
        }
        if (usable.isEmpty()) return emptyList()
        val declared = (config.availableProtocols.takeIf { it.isNotEmpty() }
            ?: config.protocolSelection?.availableProtocols
            ?: emptyList())
            .mapNotNull { ProtocolType.fromApiValue(it) }
            .distinct()
        // Example: declared [marzban, bogus] drops bogus, and with Custom and Marzban usable gives
        // ordered [Marzban]; Custom is then appended, yielding [Marzban, Custom], so every usable
        // protocol ends up listed.
        val ordered = (declared.ifEmpty { fallbackOrder }).filter { it in usable }
        return ordered + fallbackOrder.filter { it in usable && it !in ordered }
    }

    fun resolveSelectedProtocol(
        config: ConfigResponse,
        availableProtocols: List<ProtocolType>,
        savedProtocol: ProtocolType?
    ): ProtocolType? {
        if (availableProtocols.isEmpty()) return null
        val serverDefault = (config.defaultProtocol ?: config.protocolSelection?.defaultProtocol)
            ?.let { ProtocolType.fromApiValue(it) }
        // The server default wins over the saved choice, but either counts only if it is in the
        // list; the first entry is the last resort.
        return when {
            serverDefault != null && serverDefault in availableProtocols -> serverDefault
            savedProtocol != null && savedProtocol in availableProtocols -> savedProtocol
            else -> availableProtocols.first()
        }
    }
}
