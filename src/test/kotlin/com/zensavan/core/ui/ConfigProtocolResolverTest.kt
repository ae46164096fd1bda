/*
 * Checks ConfigProtocolResolver's tab order, tab choice and Marzban link list, and ProtocolType's
 * parsing of API names. Declared protocols may come from the top level of ConfigResponse or from
 * its protocolSelection block, and both are exercised.
 */
package com.zensavan.core.ui

import com.zensavan.core.api.ConfigResponse
import com.zensavan.core.api.MarzbanConfig
import com.zensavan.core.api.ProtocolSelection
import com.zensavan.core.ui.ProtocolType.Amnezia
import com.zensavan.core.ui.ProtocolType.Custom
import com.zensavan.core.ui.ProtocolType.Marzban
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ConfigProtocolResolverTest {
    private val link = "vless://id@host.example:443?type=tcp#A"

    @Test
    fun `tabs follow the declared order, then the usable ones left out`() {
        // Names match without case, the unknown one is dropped and the repeat collapses, so the
        // declaration gives Marzban; Custom and Amnezia are usable but undeclared and follow it.
        val declared = ConfigResponse(availableProtocols = listOf("MARZBAN", "bogus", "marzban"))
        assertEquals(listOf(Marzban, Custom, Amnezia), ConfigProtocolResolver.resolveAvailableProtocols(declared, true, true, true))

        // custom is declared but its flag is false, so it is left out; Marzban is usable and comes
        // after the declared Amnezia.
        val nested = ConfigResponse(protocolSelection = ProtocolSelection(listOf("amnezia", "custom")))
        assertEquals(listOf(Amnezia, Marzban), ConfigProtocolResolver.resolveAvailableProtocols(nested, false, true, true))
        // With nothing declared, the usable ones come with Custom before Marzban.
        assertEquals(listOf(Custom, Marzban), ConfigProtocolResolver.resolveAvailableProtocols(ConfigResponse(), true, false, true))
        // With no flag set there is no tab, whatever is declared.
        assertEquals(emptyList<ProtocolType>(), ConfigProtocolResolver.resolveAvailableProtocols(declared, false, false, false))
    }

    @Test
    fun `selection prefers the server default, then the saved one, then the first tab`() {
        val tabs = listOf(Custom, Marzban)
        // The server's default beats the saved Custom.
        val withDefault = ConfigResponse(protocolSelection = ProtocolSelection(defaultProtocol = "marzban"))
        assertEquals(Marzban, ConfigProtocolResolver.resolveSelectedProtocol(withDefault, tabs, Custom))

        // A default that is not a tab is skipped: the saved Marzban is used, and when the saved
        // one is not a tab either, the first tab, Custom, is.
        val unavailableDefault = ConfigResponse(defaultProtocol = "amnezia")
        assertEquals(Marzban, ConfigProtocolResolver.resolveSelectedProtocol(unavailableDefault, tabs, Marzban))
        assertEquals(Custom, ConfigProtocolResolver.resolveSelectedProtocol(unavailableDefault, tabs, Amnezia))
        // No tabs give null.
        assertNull(ConfigProtocolResolver.resolveSelectedProtocol(withDefault, emptyList(), Custom))
    }

    @Test
    fun `Marzban links keep the parseable ones, else the primary link`() {
        // Unparseable entries are dropped, and the primary link is ignored while any listed link
        // parses.
        val mixed = MarzbanConfig(links = listOf("junk", link), primaryLink = "vless://id@other:1#P")
        assertEquals(listOf(link), ConfigProtocolResolver.resolveMarzbanApiLinks(mixed))
        // The primary link is used only when no listed link parses, and only if it parses itself;
        // a null config gives an empty list.
        assertEquals(listOf(link), ConfigProtocolResolver.resolveMarzbanApiLinks(MarzbanConfig(links = listOf("junk"), primaryLink = link)))
        assertEquals(emptyList<String>(), ConfigProtocolResolver.resolveMarzbanApiLinks(MarzbanConfig(primaryLink = "junk")))
        assertEquals(emptyList<String>(), ConfigProtocolResolver.resolveMarzbanApiLinks(null))
    }

    @Test
    fun `API values map to protocol types without case or spaces`() {
        // Surrounding spaces and case are ignored; an unknown name and null both give null.
        assertEquals(Amnezia, ProtocolType.fromApiValue(" Amnezia "))
        assertNull(ProtocolType.fromApiValue("wireguard"))
        assertNull(ProtocolType.fromApiValue(null))
    }
}
