/*
 * Drives SubscriptionRepository against a MockWebServer whose URL is set as the base URL, checking
 * what each call sends and what it stores. The tests cover the info call's stored values, HTTP and
 * connection errors, and the sign-in check that stores nothing until confirmed. They also cover
 * the order of authorization tried by fetchConfig and what logout clears. Responses are queued in
 * the order the calls will take them.
 */
package com.zensavan.core.repository

import com.zensavan.core.data.ConfigCacheStorage
import com.zensavan.core.device.DeviceFingerprint
import com.zensavan.core.repository.SubscriptionRepository.ConfigLoginConfirmation
import com.zensavan.core.secure.SecureFilePreferences
import java.net.InetAddress
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SubscriptionRepositoryTest {
    @TempDir
    lateinit var dir: Path
    private val server = MockWebServer()
    private lateinit var prefs: SecureFilePreferences
    private lateinit var cache: ConfigCacheStorage
    private lateinit var repo: SubscriptionRepository

    /**
     * A config with an access token and an account login, so the login checks and token storage
     * have something to compare.
     */
    private val configJson = """{"expires_at":"2027-01-01","access_token":"tok-2",
        "account":{"login":"alice"},"configs":{"custom":{"token":"t","nodes":[]}}}"""

    @BeforeEach
    fun setUp() {
        // A fixed machine id keeps the fingerprint, and so the encrypted preferences, the same
        // within a test.
        Files.writeString(dir.resolve("machine-id"), "0123456789abcdef\n")
        val fingerprint = DeviceFingerprint(dir, dir.resolve("machine-id"))
        prefs = SecureFilePreferences(dir, fingerprint)
        cache = ConfigCacheStorage(dir)
        repo = SubscriptionRepository(prefs, fingerprint, cache)
        server.start()
        prefs.baseUrl = server.url("/").toString()
    }

    @AfterEach
    fun tearDown() = server.shutdown()

    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    @Test
    fun `fetchInfo stores the server's user agent and config path for later calls`() = runBlocking {
        // config_path is absolute here; the later config request must use it in place of the
        // default path.
        server.enqueue(json(200, """{"api_version":"1","config_path":"/api/v2/cfg","user_agent":"UA-9","auth_note":"note"}"""))
        server.enqueue(json(200, configJson))

        assertEquals("UA-9", repo.fetchInfo().getOrThrow().userAgent)
        assertEquals("note", prefs.authNote)
        repo.fetchConfig().getOrThrow()

        // The first request is the info call; only the second is checked.
        server.takeRequest()
        val configRequest = server.takeRequest()
        // The config request goes to the stored path with the device fingerprint in the query and
        // the stored user agent.
        assertTrue(configRequest.path!!.startsWith("/api/v2/cfg?device_fingerprint="))
        assertEquals("UA-9", configRequest.getHeader("User-Agent"))
        assertEquals("UA-9", repo.getStoredUserAgent())
    }

    @Test
    fun `an HTTP error is returned with the server's detail and is not retried`() = runBlocking {
        // Fails with the server's detail as message after a single request, and stores no config
        // path.
        server.enqueue(json(503, """{"detail":"maintenance"}"""))

        val error = repo.fetchInfo().exceptionOrNull() as ApiException
        assertEquals(503, error.code)
        assertEquals("maintenance", error.message)
        assertEquals(1, server.requestCount)
        assertNull(prefs.configPath)
    }

    @Test
    fun `a connection error is retried once and then goes to the fallback address`() = runBlocking {
        // Two dropped connections: the first try and its one retry both fail before the fallback
        // server is asked.
        repeat(2) { server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)) }
        val fallback = MockWebServer()
        // The fallback server listens on the port of the ZENSAVAN_API_FALLBACK_URL environment
        // variable, which must be set for this test.
        fallback.start(InetAddress.getByName("127.0.0.1"), URL(System.getenv("ZENSAVAN_API_FALLBACK_URL")).port)
        fallback.enqueue(json(200, """{"api_version":"1","config_path":"cfg","user_agent":"UA"}"""))
        try {
            assertEquals("cfg", repo.fetchInfo().getOrThrow().configPath)
            // Exactly two requests reached the main server.
            assertEquals(2, server.requestCount)
            assertEquals("/api/v1/info", fallback.takeRequest().path)
        } finally {
            fallback.shutdown()
        }
    }

    @Test
    fun `a sign-in check sends Basic and stores nothing until the login is accepted`() = runBlocking {
        server.enqueue(json(200, configJson))

        // Spaces around the login are trimmed and the password's colon is kept, so the expected
        // header encodes alice:p:w.
        val config = repo.fetchConfig(true, " alice ", "p:w", loginAttempt = true).getOrThrow()

        val expected = "Basic " + Base64.getEncoder().encodeToString("alice:p:w".toByteArray())
        assertEquals(expected, server.takeRequest().getHeader("Authorization"))
        // The check itself stores nothing: no token, no cached config, not logged in.
        assertNull(prefs.accessToken)
        assertNull(repo.getCachedConfig())
        assertFalse(repo.isLoggedIn())

        // The login comparison ignores case; another name gives LoginMismatch, and an answer
        // without an account gives NoUserIdentityInResponse.
        assertEquals(ConfigLoginConfirmation.Confirmed, repo.confirmConfigPasswordLogin("ALICE", config))
        assertEquals(ConfigLoginConfirmation.LoginMismatch, repo.confirmConfigPasswordLogin("bob", config))
        assertEquals(
            ConfigLoginConfirmation.NoUserIdentityInResponse,
            repo.confirmConfigPasswordLogin("alice", config.copy(account = null)),
        )

        // These two calls store the token, the cached config and the login.
        repo.persistConfigAfterSuccessfulLogin(config)
        repo.saveLogin("alice", "p:w")
        assertEquals("tok-2", prefs.accessToken)
        assertEquals("2027-01-01", repo.getCachedConfig()?.expiresAt)
        assertEquals("alice", repo.getStoredLogin())
    }

    @Test
    fun `a wrong password gives Unauthorized`() = runBlocking {
        server.enqueue(json(401, """{"detail":"bad credentials"}"""))

        // A 401 becomes Unauthorized carrying the server's detail.
        val error = repo.fetchConfig(true, "alice", "nope", loginAttempt = true).exceptionOrNull()

        assertTrue(error is ApiException.Unauthorized)
        assertEquals("bad credentials", error!!.message)
    }

    @Test
    fun `fetchConfig walks Bearer, stored Basic and fingerprint only`() = runBlocking {
        // Queued answers: the Bearer try gets 401, the stored Basic try gets a 200 flagged
        // configs_unavailable, and the try with the fingerprint alone gets the config.
        prefs.accessToken = "old"
        repo.saveLogin("alice", "pw")
        server.enqueue(json(401, "{}"))
        server.enqueue(json(200, """{"configs_unavailable":true}"""))
        server.enqueue(json(200, configJson))

        assertEquals("tok-2", repo.fetchConfig().getOrThrow().accessToken)

        // Three requests come in that order, the last with no Authorization header; the new token
        // and cached config come from the final answer.
        val auth = List(3) { server.takeRequest().getHeader("Authorization") }
        assertEquals("Bearer old", auth[0])
        assertTrue(auth[1]!!.startsWith("Basic "))
        assertNull(auth[2])
        assertEquals("tok-2", prefs.accessToken)
        assertEquals("2027-01-01", repo.getCachedConfig()?.expiresAt)
    }

    @Test
    fun `another error stops the auth chain at once`() = runBlocking {
        prefs.accessToken = "old"
        // A 500 whose body is not JSON: the message is the fallback text and no other
        // authorization is tried, so only one request is made.
        server.enqueue(json(500, "oops"))

        val error = repo.fetchConfig().exceptionOrNull() as ApiException

        assertEquals("GET /config failed with HTTP 500", error.message)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun `logout clears the session but keeps the Amnezia key and base URL`() {
        // Both a saved login and a token are set before isLoggedIn is checked.
        repo.saveLogin("alice", "pw")
        prefs.accessToken = "tok"
        prefs.amneziaPrivateKey = "key"
        assertTrue(repo.isLoggedIn())

        repo.logout()

        // logout clears the login, password and token but keeps the Amnezia key and the base URL
        // override.
        assertFalse(repo.isLoggedIn())
        assertNull(repo.getStoredLogin())
        assertNull(prefs.accessToken)
        assertNull(prefs.passwordForSession)
        assertEquals("key", prefs.amneziaPrivateKey)
        assertEquals(server.url("/").toString(), prefs.baseUrl)
    }
}
