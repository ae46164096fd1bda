/*
 * Serializable subscription record; new items start enabled with lastUpdated -1.
 */
package com.zensavan.core.data

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionItem(
    val id: String,
    var name: String,
    var url: String,
    var lastUpdated: Long = -1L,
    var enabled: Boolean = true
)
