/*
 * Serializable config in which only token is required; a missing nodes, ssh_style or _meta decodes
 * to an empty list, false or null.
 */
package com.zensavan.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomConfig(
    @SerialName("_meta") val meta: ProtocolMeta? = null,
    @SerialName("token") val token: String,
    @SerialName("nodes") val nodes: List<CustomNode> = emptyList(),
    @SerialName("ssh_style") val sshStyle: Boolean = false,
)
