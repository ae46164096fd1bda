/*
 * Serializable config set in which each absent marzban, amnezia or custom key decodes as null.
 */
package com.zensavan.core.api

import kotlinx.serialization.Serializable

@Serializable
data class Configs(
    val marzban: MarzbanConfig? = null,
    val amnezia: AmneziaConfig? = null,
    val custom: CustomConfig? = null,
)
