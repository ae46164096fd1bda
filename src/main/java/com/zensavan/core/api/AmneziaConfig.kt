/*
 * Decoded config holding metadata read from the "_meta" key (null if absent) and a node list
 * (empty if absent).
 */
package com.zensavan.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AmneziaConfig(
    @SerialName("_meta") val meta: ProtocolMeta? = null,
    val nodes: List<AmneziaNode> = emptyList(),
)
