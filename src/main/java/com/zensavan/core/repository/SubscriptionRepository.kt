/*
 * Talks to the subscription API over OkHttp to fetch service info and a user's config, and keeps
 * credentials, token and cached config in local stores. fetchInfo and fetchConfig run on the IO
 * dispatcher and call their do- methods against the primary base URL. They retry once on a
 * connection error, then try the fallback address unless the primary already points at it.
 * fetchInfo stores the user agent and config path that fetchConfig later reads for its header and
 * URL. doFetchConfig walks an ordered list of auth attempts and moves on only in the cases its two
 * should- checks allow.
 */
package com.zensavan.core.repository

import com.zensavan.core.api.ApiClient
import com.zensavan.core.api.ConfigResponse
import com.zensavan.core.api.ErrorBody
import com.zensavan.core.api.InfoResponse
import com.zensavan.core.data.ConfigCacheStorage
import com.zensavan.core.device.DeviceFingerprint
import com.zensavan.core.secure.SecurePreferences
import java.io.IOException
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SubscriptionRepository(
    private val securePrefs: SecurePreferences,
    private val deviceFingerprint: DeviceFingerprint,
    private val configCache: ConfigCacheStorage,
) {
    /**
     * Decoder tolerant of extra fields in server replies; with explicitNulls off, nullable
     * properties may be absent from the JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * Both are getters, so each read sees the current stored base URL and fingerprint, not values
     * captured at construction.
     */
    private val apiBaseUrl: String get() = securePrefs.baseUrl
    private val fingerprint: String get() = deviceFingerprint.get()

    /** Запасной адрес по IP. Используется, только если основной адрес недоступен. */
    private val fallbackBaseUrl: String
        get() = System.getenv("ZENSAVAN_API_FALLBACK_URL")?.takeIf { it.isNotBlank() } ?: "https://${ApiClient.FALLBACK_API_IP}"

    /**
     * GET /info: сохраняет user_agent, config_path и auth_note в SecurePreferences.
     * Сначала пробуем основной URL, при ошибке соединения — fallback по IP.
     */
    suspend fun fetchInfo(): Result<InfoResponse> = withContext(Dispatchers.IO) {
        // Until a successful /info has stored a user agent, the built-in default is sent;
        // afterwards the server-provided one is used.
        val ua = securePrefs.userAgent ?: "ZensaVan-2qwQWdlCz28edqPe08tvvp"
        // At most three calls: primary, primary again, then fallback. Each later call runs only if
        // the previous failure passes isConnectionError; any other failure is returned at once.
        var result = doFetchInfo(apiBaseUrl, ua)
        if (result.isFailure && result.exceptionOrNull().isConnectionError()) {
            result = doFetchInfo(apiBaseUrl, ua)
        }
        if (result.isFailure && result.exceptionOrNull().isConnectionError() && !isFallbackUrl(apiBaseUrl)) {
            result = doFetchInfo(fallbackBaseUrl, ua)
        }
        result
    }

    /**
     * Compares only the host part, after trimming and dropping a trailing slash; a string that
     * cannot parse as a URL gives false, so the fallback call still goes ahead.
     */
    private fun isFallbackUrl(baseUrl: String): Boolean {
        val host = runCatching { URL(baseUrl.trim().removeSuffix("/")).host }.getOrNull() ?: return false
        return host == ApiClient.FALLBACK_API_IP
    }

    /**
     * Builds a new OkHttp client per call for this base URL and user agent, with optional
     * environment overrides for server IP and Host header. Anything thrown, network or decode,
     * becomes a failed Result.
     */
    private fun doFetchInfo(baseUrl: String, ua: String): Result<InfoResponse> {
        val infoUrl = baseUrl.trimEnd('/') + "/api/v1/info"
        val request = Request.Builder()
            .url(infoUrl)
            .get()
            .build()
        val client = ApiClient.buildOkHttpClient(
            baseUrl = baseUrl,
            userAgent = ua,
            apiServerIpOverride = System.getenv("ZENSAVAN_API_SERVER_IP"),
            apiHostHeaderOverride = System.getenv("ZENSAVAN_API_HOST_HEADER"),
        )

        return runCatching {
            val resp = client.newCall(request).execute()
            handleInfoResponse(resp)
        }
    }

    private fun handleInfoResponse(resp: Response): InfoResponse {
        // The body is read once, before the status check, because both branches need it; a missing
        // body becomes an empty string, which fails to decode.
        val bodyStr = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // Error-body parsing is best effort: a non-JSON error page gives a null err, and the
            // exception is still built from the status code.
            val err = runCatching { json.decodeFromString(ErrorBody.serializer(), bodyStr) }.getOrNull()
            throw ApiException.fromHttp(resp.code, err, "GET /info failed with HTTP ${resp.code}")
        }
        val info = json.decodeFromString(InfoResponse.serializer(), bodyStr)
        // Stores are written only after a successful decode, so a bad response leaves the saved
        // values untouched.
        securePrefs.userAgent = info.userAgent
        securePrefs.configPath = info.configPath
        securePrefs.authNote = info.authNote
        return info
    }

    /**
     * GET /config: перебирает способы авторизации; при ошибке соединения — повтор и fallback по IP.
     * @param useBasicAuth Использовать только Basic-авторизацию (явные login/password или сохранённые).
     * @param loginAttempt Проверка входа: токен и кэш не сохраняются.
     */
    suspend fun fetchConfig(
        useBasicAuth: Boolean = false,
        basicLogin: String? = null,
        basicPassword: String? = null,
        loginAttempt: Boolean = false,
    ): Result<ConfigResponse> = withContext(Dispatchers.IO) {
        val ua = securePrefs.userAgent ?: "ZensaVan-2qwQWdlCz28edqPe08tvvp"
        var result = doFetchConfig(apiBaseUrl, ua, useBasicAuth, basicLogin, basicPassword, loginAttempt)
        if (result.isFailure && result.exceptionOrNull().isConnectionError()) {
            result = doFetchConfig(apiBaseUrl, ua, useBasicAuth, basicLogin, basicPassword, loginAttempt)
        }
        if (result.isFailure && result.exceptionOrNull().isConnectionError() && !isFallbackUrl(apiBaseUrl)) {
            result = doFetchConfig(fallbackBaseUrl, ua, useBasicAuth, basicLogin, basicPassword, loginAttempt)
        }
        result
    }

    private fun doFetchConfig(
        baseUrl: String,
        ua: String,
        useBasicAuth: Boolean,
        basicLogin: String?,
        basicPassword: String?,
        loginAttempt: Boolean,
    ): Result<ConfigResponse> {
        val path = securePrefs.configPath?.trimStart('/') ?: "api/v1/config"
        val configUrl = baseUrl.trimEnd('/') + "/" + path
        val client = ApiClient.buildOkHttpClient(
            baseUrl = baseUrl,
            userAgent = ua,
            apiServerIpOverride = System.getenv("ZENSAVAN_API_SERVER_IP"),
            apiHostHeaderOverride = System.getenv("ZENSAVAN_API_HOST_HEADER"),
        )

        val attempts = buildConfigAttempts(useBasicAuth, basicLogin, basicPassword)
        var lastFailure: Throwable? = null
        for (attempt in attempts) {
            try {
                val body = getConfig(client, configUrl, attempt.authorizationHeader, fingerprint)
                if (!loginAttempt) {
                    // The token is saved from any non-login response before the auth-mode check,
                    // so even a body that leads to trying the next mode can update it.
                    body.accessToken?.let { securePrefs.accessToken = it }
                }
                if (shouldFallbackToNextAuthMode(body, attempt.mode, attempts.last().mode)) {
                    continue
                }
                if (!loginAttempt) {
                    // Only the body actually returned is cached; login attempts leave token and
                    // cache alone for persistConfigAfterSuccessfulLogin to write.
                    configCache.save(body)
                }
                return Result.success(body)
            } catch (t: Throwable) {
                lastFailure = t
                if (!shouldContinueAfterFailure(t, attempt.mode, attempts.last().mode)) {
                    return Result.failure(t)
                }
            }
        }
        return Result.failure(lastFailure ?: IOException("Config request failed"))
    }

    private fun getConfig(
        client: OkHttpClient,
        configUrl: String,
        authorizationHeader: String?,
        fingerprint: String,
    ): ConfigResponse {
        // The fingerprint is sent both as the device_fingerprint query parameter and as a header.
        val httpUrl = configUrl.toHttpUrl().newBuilder()
            .addQueryParameter("device_fingerprint", fingerprint)
            .build()
        val reqBuilder = Request.Builder()
            .url(httpUrl)
            .get()
            .header("X-Device-Fingerprint", fingerprint)
        // The FingerprintOnly attempt has a null header, so its request carries no Authorization.
        if (!authorizationHeader.isNullOrBlank()) {
            reqBuilder.header("Authorization", authorizationHeader)
        }
        val request = reqBuilder.build()

        val resp = client.newCall(request).execute()
        val bodyStr = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            val err = runCatching { json.decodeFromString(ErrorBody.serializer(), bodyStr) }.getOrNull()
            throw ApiException.fromHttp(resp.code, err, "GET /config failed with HTTP ${resp.code}")
        }
        return json.decodeFromString(ConfigResponse.serializer(), bodyStr)
    }

    /**
     * Completes a fetch made with loginAttempt set, storing the token and cache that fetchConfig
     * skipped.
     */
    fun persistConfigAfterSuccessfulLogin(config: ConfigResponse) {
        config.accessToken?.let { securePrefs.accessToken = it }
        configCache.save(config)
    }

    fun getCachedConfig(): ConfigResponse? = configCache.get()

    fun getStoredUserAgent(): String? = securePrefs.userAgent

    /**
     * Успешный GET /config по login/password подтверждает, что эти учётные данные приняты сервером.
     * Дополнительно сверяем login в теле с введённым (без учёта регистра).
     * Если в ответе нет [account] / [login], проверка «для кого» невозможна — нужно предупредить (ручной статус).
     */
    fun confirmConfigPasswordLogin(expectedLogin: String, config: ConfigResponse): ConfigLoginConfirmation {
        // Example: input " Alice " against server "alice" is Confirmed. A null or blank server
        // login is checked first and gives NoUserIdentityInResponse.
        val normalized = expectedLogin.trim()
        val serverLogin = config.account?.login?.trim()
        return when {
            serverLogin.isNullOrEmpty() -> ConfigLoginConfirmation.NoUserIdentityInResponse
            serverLogin.equals(normalized, ignoreCase = true) -> ConfigLoginConfirmation.Confirmed
            else -> ConfigLoginConfirmation.LoginMismatch
        }
    }

    /** См. [confirmConfigPasswordLogin]. */
    enum class ConfigLoginConfirmation {
        Confirmed,
        NoUserIdentityInResponse,
        LoginMismatch,
    }

    /** Выход: очистить учётные данные в хранилище. */
    fun logout() {
        securePrefs.clearCredentials()
    }

    /**
     * Logged in means only a non-blank stored login; token and password are not checked.
     */
    fun isLoggedIn(): Boolean = !securePrefs.login.isNullOrBlank()

    /** Текущий логин из SecurePreferences. */
    fun getStoredLogin(): String? = securePrefs.login?.takeIf { it.isNotBlank() }

    /**
     * The password goes to passwordForSession, which buildBasicAuthorizationHeader reads for later
     * Basic attempts.
     */
    fun saveLogin(login: String, password: String) {
        securePrefs.login = login
        securePrefs.passwordForSession = password
    }

    /**
     * One entry per auth mode; a null header means the request is sent without Authorization.
     */
    private data class ConfigAttempt(
        val mode: ConfigAuthMode,
        val authorizationHeader: String?,
    )

    private enum class ConfigAuthMode {
        Bearer,
        Basic,
        FingerprintOnly,
    }

    /**
     * Example: with useBasicAuth false, a stored token and a stored login and password give
     * [Bearer, Basic, FingerprintOnly]; with no token, [Basic, FingerprintOnly]. With useBasicAuth
     * true, Bearer is never tried: a non-blank explicit login and password give only that Basic
     * attempt, otherwise the stored Basic, or FingerprintOnly alone if none is stored.
     */
    private fun buildConfigAttempts(
        useBasicAuth: Boolean,
        basicLogin: String? = null,
        basicPassword: String? = null,
    ): List<ConfigAttempt> {
        val bearer = securePrefs.accessToken
            ?.takeIf { it.isNotBlank() }
            ?.let { ConfigAttempt(ConfigAuthMode.Bearer, "Bearer $it") }
        val basic = buildBasicAuthorizationHeader()
            ?.let { ConfigAttempt(ConfigAuthMode.Basic, it) }
        val fingerprintOnly = ConfigAttempt(ConfigAuthMode.FingerprintOnly, null)

        if (useBasicAuth) {
            val explicitBasic = if (!basicLogin.isNullOrBlank() && !basicPassword.isNullOrBlank()) {
                ConfigAttempt(ConfigAuthMode.Basic, buildBasicAuthorizationHeaderFor(basicLogin, basicPassword))
            } else {
                null
            }
            return if (explicitBasic != null) {
                listOf(explicitBasic)
            } else {
                listOfNotNull(basic ?: fingerprintOnly)
            }
        }

        return buildList {
            if (bearer != null) {
                add(bearer)
            }
            if (basic != null && none { it.mode == ConfigAuthMode.Basic }) {
                add(basic)
            }
            add(fingerprintOnly)
        }.distinctBy { it.mode }
    }

    /**
     * Null unless both the stored login and the stored password are non-blank.
     */
    private fun buildBasicAuthorizationHeader(): String? {
        val login = securePrefs.login?.takeIf { it.isNotBlank() } ?: return null
        val password = securePrefs.passwordForSession?.takeIf { it.isNotBlank() } ?: return null
        return buildBasicAuthorizationHeaderFor(login, password)
    }

    private fun buildBasicAuthorizationHeaderFor(login: String, password: String): String {
        // The login is trimmed and the password kept as is: " bob " and "pw" give "bob:pw", sent
        // as "Basic Ym9iOnB3".
        val source = "${login.trim()}:$password"
        val encoded = Base64.getEncoder().encodeToString(source.toByteArray(Charsets.UTF_8))
        return "Basic $encoded"
    }

    private fun shouldFallbackToNextAuthMode(
        body: ConfigResponse,
        mode: ConfigAuthMode,
        lastMode: ConfigAuthMode,
    ): Boolean {
        // If backend explicitly says configs are unavailable for current auth mode,
        // try the next auth mode in the list.
        if (mode == lastMode) return false
        // The body is treated as empty only when it has no marzban, amnezia or custom config, no
        // available protocols and no default protocol, and also sets configsUnavailable. The last
        // mode never falls back, so its body is returned whatever it says.
        val hasAnyProtocolConfig = body.configs?.let { it.marzban != null || it.amnezia != null || it.custom != null } == true
        val hasProtocolHints = body.availableProtocols.isNotEmpty() || body.defaultProtocol != null
        return !hasAnyProtocolConfig &&
            !hasProtocolHints &&
            body.configsUnavailable
    }

    private fun shouldContinueAfterFailure(
        throwable: Throwable,
        mode: ConfigAuthMode,
        lastMode: ConfigAuthMode,
    ): Boolean {
        // Only Unauthorized on a mode that is not last moves on; for example, a rejected token on
        // Bearer leads to trying Basic. Any other error, or any error on the last mode, ends
        // doFetchConfig with that failure.
        if (mode == lastMode) return false
        return when (throwable) {
            is ApiException.Unauthorized -> true
            else -> false
        }
    }
}
