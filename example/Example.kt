// The library's one short example: it plays the app, creating the library's classes as an app does
// and running each job from the command line. Built beside the tests, not shipped in the jar.

import com.zensavan.core.api.ConfigResponse
import com.zensavan.core.data.ConfigCacheStorage
import com.zensavan.core.data.ProtocolSelectionStorage
import com.zensavan.core.data.SubscriptionItem
import com.zensavan.core.data.SubscriptionStorage
import com.zensavan.core.device.DeviceFingerprint
import com.zensavan.core.repository.SubscriptionRepository
import com.zensavan.core.repository.SubscriptionRepository.ConfigLoginConfirmation
import com.zensavan.core.secure.SecureFilePreferences
import com.zensavan.core.ui.ConfigProtocolResolver
import com.zensavan.core.ui.ProtocolType
import com.zensavan.core.util.Base64Util
import com.zensavan.core.util.HttpUtil
import com.zensavan.core.vpn.VlessLink
import com.zensavan.core.vpn.XrayConfigBuilder
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.runBlocking

/**
 * Printed whenever an argument is missing, blank or unreadable; main then returns without running
 * any job.
 */
private const val USAGE = """usage: <configDir> <command> [args]
  server URL                  set the API base URL ("" clears it)
  login LOGIN PASSWORD        sign in and store the session
  config [PROTOCOL [INDEX]]   fetch the config, choose a protocol tab and a link or node
  subscribe NAME URL          add a subscription and download its links
  subscriptions               list the subscriptions and the links of enabled ones
  enable ID | disable ID | unsubscribe ID
  logout"""

/** The local SOCKS port that a Custom node's tunnel would open. */
private const val LOCAL_SOCKS_PORT = 10808

/**
 * Holds one instance of each store over the same configDir, so every job in a run reads and writes
 * the same files.
 */
class ExampleApp(configDir: Path) {
    /**
     * The one fingerprint is shared by the preferences and the repository; the preferences tests
     * show that an instance built with another fingerprint reads every value as empty.
     */
    private val fingerprint = DeviceFingerprint(configDir)
    private val prefs = SecureFilePreferences(configDir, fingerprint)
    private val repository = SubscriptionRepository(prefs, fingerprint, ConfigCacheStorage(configDir))
    private val selection = ProtocolSelectionStorage(configDir)
    private val subscriptions = SubscriptionStorage(configDir)

    /**
     * Prints the value read back, not the argument: the getter trims it and, for an empty value,
     * falls back to the environment or default address, as the preferences tests show.
     */
    fun server(url: String) {
        prefs.baseUrl = url
        println("Base URL: ${prefs.baseUrl}")
    }

    /**
     * Runs fetchInfo first and asks for the config only when that succeeded; either failure is
     * printed and ends the job. The repository tests show that this sign-in check stores nothing,
     * so the session is written only after the confirmation below.
     */
    suspend fun login(login: String, password: String) {
        val config = repository.fetchInfo()
            .fold({ repository.fetchConfig(true, login, password, loginAttempt = true) }, { Result.failure(it) })
            .getOrElse { return println("Login failed: ${it.message}") }
        // The check compares the account login in the answer with the one typed, ignoring case: a
        // mismatch returns before anything is saved, while an answer with no account is accepted
        // with a warning.
        when (repository.confirmConfigPasswordLogin(login, config)) {
            ConfigLoginConfirmation.LoginMismatch -> return println("Login refused: the server answered for another account")
            ConfigLoginConfirmation.NoUserIdentityInResponse -> println("Warning: the server did not say whose config this is")
            ConfigLoginConfirmation.Confirmed -> println("Login confirmed")
        }
        // Stores the access token and caches the config; saveLogin then keeps the login and
        // password, which fetchConfig later retries as Basic.
        repository.persistConfigAfterSuccessfulLogin(config)
        repository.saveLogin(login, password)
        println("Logged in as ${repository.getStoredLogin()}")
    }

    /**
     * Falls back to the cached config when either request fails, and stops when there is none. A
     * PROTOCOL argument is saved before the tabs are worked out, and INDEX is saved under the slot
     * of that protocol.
     */
    suspend fun config(protocol: ProtocolType?, index: Int?) {
        val config: ConfigResponse = repository.fetchInfo()
            .fold({ repository.fetchConfig() }, { Result.failure(it) })
            .getOrElse {
                println("Config request failed: ${it.message}")
                repository.getCachedConfig()?.also { println("Using the cached config") } ?: return println("No cached config")
            }
        println("Login: ${repository.getStoredLogin() ?: "-"}, expires: ${config.expiresAt}, devices: ${config.devicesUsed}/${config.devicesLimit}")
        val customNodes = config.configs?.custom?.nodes.orEmpty()
        val amneziaNodes = config.configs?.amnezia?.nodes.orEmpty()
        // The link index counts across both lists: Marzban links from the API come first, then the
        // links of enabled subscriptions in subscription order. With two API links and three
        // subscription links, index 3 picks the second subscription link.
        val links = ConfigProtocolResolver.resolveMarzbanApiLinks(config.configs?.marzban) + subscriptions.getAllSubscriptionLinks()

        if (protocol != null) selection.lastSelectedProtocol = protocol
        // With a blank PROTOCOL and an INDEX, protocol is null and the index is dropped.
        if (index != null) when (protocol) {
            ProtocolType.Marzban -> selection.lastSelectedLinkIndex = index
            ProtocolType.Custom -> selection.lastSelectedCustomNodeIndex = index
            ProtocolType.Amnezia -> selection.lastSelectedAmneziaNodeIndex = index
            null -> Unit
        }
        // Each flag tells the resolver whether that protocol has anything to show; the resolver
        // tests show a tab is left out when its flag is false, even if the server declares it.
        val tabs = ConfigProtocolResolver.resolveAvailableProtocols(
            config, customNodes.isNotEmpty(), amneziaNodes.isNotEmpty(), links.isNotEmpty(),
        )
        // The server's default wins when it is among the tabs, then the saved protocol, then the
        // first tab; the result is null only when no tab is left.
        val selected = ConfigProtocolResolver.resolveSelectedProtocol(config, tabs, selection.lastSelectedProtocol)
        println("Tabs: $tabs, selected: ${selected ?: "none"}")
        when (selected) {
            ProtocolType.Marzban -> {
                // A saved index past the end falls back to the first entry; first() has an element
                // because this tab exists only when links is not empty.
                val link = links.getOrNull(selection.lastSelectedLinkIndex) ?: links.first()
                println("Link: $link")
                // Both sources hold only links that VlessLink.parse accepts:
                // resolveMarzbanApiLinks keeps the parseable ones, and subscribe filters with the
                // same parser.
                println(XrayConfigBuilder.build(VlessLink.parse(link)!!))
            }
            ProtocolType.Custom -> {
                val node = customNodes.getOrNull(selection.lastSelectedCustomNodeIndex) ?: customNodes.first()
                println("Node: ${node.location} (${node.locationCode}) ${node.host}:${node.port}")
                // Prints the SOCKS outbound for the fixed local port; the chosen node's host and
                // port are only printed above, not passed to the builder.
                println(XrayConfigBuilder.buildSocksOutbound(LOCAL_SOCKS_PORT))
            }
            ProtocolType.Amnezia -> {
                // Same index fallback as the Custom tab, using the Amnezia slot; nothing is built
                // for this protocol, only the node is printed.
                val node = amneziaNodes.getOrNull(selection.lastSelectedAmneziaNodeIndex) ?: amneziaNodes.first()
                println("Node: ${node.location} (${node.locationCode}) ${node.host}:${node.port}")
            }
            null -> println("No protocol is available")
        }
    }

    /**
     * The subscription is stored before the download, so a failed download leaves it listed with
     * no links and no lastUpdated.
     */
    fun subscribe(name: String, url: String) {
        val item = SubscriptionItem(UUID.randomUUID().toString(), name, url)
        subscriptions.addSubscription(item)
        // Uses the user agent saved by an earlier fetchInfo, as the repository tests show.
        val body = HttpUtil.getUrlContent(url, repository.getStoredUserAgent())
            ?: return println("Subscription ${item.id} added; the download failed")
        // Each decoded line is trimmed and kept only when VlessLink.parse accepts it; any line the
        // parser rejects is dropped.
        val links = Base64Util.decode(body).lines().map { it.trim() }.filter { VlessLink.parse(it) != null }
        subscriptions.setLinksForSubscription(item.id, links)
        // lastUpdated is set only after the links are saved; updateSubscription replaces the entry
        // with the same id in place, as the storage tests show.
        subscriptions.updateSubscription(item.copy(lastUpdated = System.currentTimeMillis()))
        println("Subscription ${item.id}: ${links.size} links")
    }

    /**
     * Counts are printed for every subscription, but the final list holds only the links of
     * enabled ones.
     */
    fun listSubscriptions() {
        for (item in subscriptions.getSubscriptions()) {
            val links = subscriptions.getLinksForSubscription(item.id)
            println("${item.id} ${item.name} enabled=${item.enabled} lastUpdated=${item.lastUpdated} links=${links.size}")
        }
        val all = subscriptions.getAllSubscriptionLinks()
        println("Links of enabled subscriptions: ${all.size}")
        all.forEach { println("  $it") }
    }

    fun setEnabled(id: String, enabled: Boolean) {
        // copy keeps every other field, so only the flag changes; an unknown id is reported and
        // nothing is written.
        val item = subscriptions.getSubscriptions().firstOrNull { it.id == id } ?: return println("No subscription $id")
        subscriptions.updateSubscription(item.copy(enabled = enabled))
        println("Subscription $id enabled=$enabled")
    }

    fun unsubscribe(id: String) {
        // The storage tests show removal also deletes that subscription's links file; the message
        // is printed even for an unknown id.
        subscriptions.removeSubscription(id)
        println("Subscription $id removed")
    }

    fun logout() {
        // The repository tests show logout clears the login, password and access token but keeps
        // the Amnezia key and the base URL, so the line below prints false.
        repository.logout()
        println("Logged in: ${repository.isLoggedIn()}")
    }
}

/**
 * runBlocking lets main call the suspend jobs login and config.
 */
fun main(args: Array<String>) = runBlocking {
    // Gives null for an argument that is missing or blank, so a blank argument counts as missing.
    // server reads args[2] directly instead, so an empty URL passes through and clears the stored
    // one.
    val arg = { i: Int -> args.getOrNull(i)?.takeIf { it.isNotBlank() } }
    val configDir = arg(0) ?: return@runBlocking println(USAGE)
    val app = ExampleApp(Path.of(configDir))
    when (arg(1)) {
        "server" -> if (args.size == 3) app.server(args[2]) else println(USAGE)
        "login" -> if (arg(2) != null && arg(3) != null) app.login(args[2], args[3]) else println(USAGE)
        "config" -> {
            // fromApiValue ignores case and surrounding spaces; an unknown name prints the usage
            // and ends the run rather than being ignored.
            val protocol = arg(2)?.let { ProtocolType.fromApiValue(it) ?: return@runBlocking println(USAGE) }
            // A non-numeric INDEX prints the usage; a negative number is passed on, misses
            // getOrNull and falls back to the first entry.
            val index = arg(3)?.let { it.toIntOrNull() ?: return@runBlocking println(USAGE) }
            app.config(protocol, index)
        }
        "subscribe" -> if (arg(2) != null && arg(3) != null) app.subscribe(args[2], args[3]) else println(USAGE)
        "subscriptions" -> app.listSubscriptions()
        "enable", "disable" -> arg(2)?.let { app.setEnabled(it, arg(1) == "enable") } ?: println(USAGE)
        "unsubscribe" -> arg(2)?.let { app.unsubscribe(it) } ?: println(USAGE)
        "logout" -> app.logout()
        else -> println(USAGE)
    }
}
