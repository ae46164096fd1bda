/*
 * Declares readable, writable settings and credentials (server URL, token, login, key) plus two
 * calls that clear stored values.
 */
package com.zensavan.core.secure

interface SecurePreferences  {
    var baseUrl: String
    var userAgent: String?
    var configPath: String?
    var authNote: String?

    var accessToken: String?

    var login: String?
    var passwordForSession: String?

    var amneziaPrivateKey: String?

    fun clearCredentials()
    fun clearAll()
}
