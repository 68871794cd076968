/*
 * Links saved logins to Android apps: asks the relay which logins an app uses and files them under
 * the app's `androidapp://` link, so autofill offers them in the app. A stamp of the logins keeps
 * the question from being asked again until they change.
 */
package com.alvitec.core.vault

import com.alvitec.core.backend.WireJson
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.modes.Activity
import com.alvitec.core.modes.Mode
import com.alvitec.core.modes.allows
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.relay.Turn
import com.alvitec.core.relay.turn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

internal class AppLogins(
    internal val vault: Vault,
    private val relay: ModelRelay,
    private val db: AlviTecDbImpl,
    private val mode: StateFlow<Mode>,
    private val signedIn: () -> Boolean,
) {
    // One running ask() per package; concurrent callers share its result.
    internal val lock = Mutex()
    /**
     * Maps a package to its shared result. An entry exists only while its leader runs, and it is
     * only touched under lock.
     */
    internal val running = HashMap<String, CompletableDeferred<List<String>>>()

    suspend fun ask(pkg: String, friendly: String): List<String> {
        // Returns empty without touching the vault or the stored stamp.
        if (!signedIn() || !mode.value.allows(Activity.Fill, false)) return emptyList()

        val logins = logins()
        if (logins.isEmpty()) return emptyList()
        // Nothing changed for this package since the last answer.
        if (stamp(logins) == db.settingsQueries.get("app_logins:$pkg").executeAsOneOrNull()) return emptyList()

        // The ids we hand the model are positions, not item ids.
        val current = logins()
        // With three logins the model sees i1, i2 and i3, and idFor maps them back to items.
        val idFor = current.mapIndexed { index, item -> "i${index + 1}" to item }.toMap()

        val reply =
            relay.turn(
                RelayRequest(
                    agent = "vault-app",
                    feature = Feature.FILL,
                    input =
                        WireJson.encodeToJsonElement(
                            AppLoginsData(
                                // Sizes are clamped before they go to the relay.
                                app = VaultApp(friendly.take(200), pkg.take(200)),
                                logins =
                                    idFor.map { (key, item) ->
                                        AppLogin().apply {
                                            id = key
                                            title = item.title.take(400)
                                            sites = item.web().map {
                                                it.take(400)
                                            }.take(50)
                                            service = item.service?.take(200)
                                        }
                                    },
                            ),
                        ),
                ),
            ) as? Turn.Done ?: return emptyList()
        // A turn that is not Done, a missing output, or output that fails to decode each return
        // empty before stamping.
        val json = reply.output ?: return emptyList()
        val answer =
            runCatching { WireJson.decodeFromJsonElement<AppLoginsOutput>(json) }.getOrNull()
                ?: return emptyList()
        // Ids the model invents are dropped and repeats collapse.
        val output = answer.logins.mapNotNull { idFor[it]?.id }.distinct()

        // Stamp only on success, so a failed call is retried next time.
        val site = "androidapp://$pkg"
        vault.batch { output.forEach { vault.pin(PinRequest(Ref.Login(it), site)) } }
        // What we stamp is what is in the vault.
        db.settingsQueries.put("app_logins:$pkg", stamp(current))
        return output
    }

    /** Callers asking for the same package at once share one ask() and its result. */
    suspend fun link(pkg: String, friendly: String): List<String> {
        val (result, leader) =
            lock.withLock {
                val existing = running[pkg]
                if (existing != null) {
                    existing to false
                } else {
                    val created = CompletableDeferred<List<String>>()
                    running[pkg] = created
                    created to true
                }
            }
        // Followers wait for the leader instead of calling the relay.
        if (!leader) return result.await()
        var links: List<String> = emptyList()
        try {
            links = ask(pkg, friendly)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other failure leaves the empty answer.
        } finally {
            // Completing comes before removal, so every waiter gets an answer. NonCancellable lets
            // a cancelled leader still clear its entry. Otherwise later callers would keep getting
            // this result.
            result.complete(links)
            withContext(NonCancellable) { lock.withLock { running.remove(pkg) } }
        }
        return links
    }

    /**
     * Other kinds and items with deletedAt set don't count.
     */
    private fun logins() = vault.items().filter { it.kind == Kind.Login && it.deletedAt == null }

    /** The item's web sites, without its Android app links. */
    private fun ItemMeta.web() = sites.map { it.site }.filter { !it.startsWith("androidapp://") }

    /** FNV-1a over the sorted logins, as hex. */
    private fun stamp(logins: List<ItemMeta>): String {
        var hash = 0xcbf29ce484222325UL
        for (char in logins.sortedBy { it.externalId }.joinToString("\n") { "${it.title}|${it.web().sorted().joinToString(",")}" }) {
            hash = hash xor char.code.toULong()
            hash *= 0x100000001b3UL
        }
        // Hex without padding; it is only compared for equality.
        return hash.toString(16)
    }

}
