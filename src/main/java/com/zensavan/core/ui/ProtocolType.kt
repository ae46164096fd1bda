/*
 * Lists the three protocol tabs; fromApiValue matches trimmed, case-insensitive API strings and
 * returns null for null or unknown values.
 */
package com.zensavan.core.ui

enum class ProtocolType {
    Marzban,
    Custom,
    Amnezia;

    companion object {
        fun fromApiValue(value: String?): ProtocolType? = when (value?.trim()?.lowercase()) {
            "marzban" -> Marzban
            "custom" -> Custom
            "amnezia" -> Amnezia
            else -> null
        }
    }
}
