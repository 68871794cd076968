/*
 * Stores plays one of three roles, chosen by the constructor and recorded in classId; R8 merged
 * them into one class under OkHttp's Dispatcher name. Each role keeps its own objects in the four
 * untyped fields: the browser command list, the store of vault grants, and the persisted
 * after-import state. A method only works on an instance built for its role; on any other instance
 * its casts throw ClassCastException.
 */
package com.alvitec.app

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.alvitec.app.system.AppCommands
import com.alvitec.app.ui.AfterImport
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.core.browser.Browser
import com.alvitec.core.browser.BrowserCommandCallbacks
import com.alvitec.core.browser.BrowserCommandTabActions
import com.alvitec.core.browser.Tab
import com.alvitec.core.db.IndexQueries
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.browser.playMedia
import com.alvitec.core.system.Qa
import com.alvitec.core.request.Command
import com.alvitec.core.request.CommandCall
import com.alvitec.app.video.Videos
import com.alvitec.core.vault.Vault
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID
import javax.crypto.KeyGenerator

/**
 * Plays one of several roles, picked by [classId]; each role keeps its state in the four shared fields.
 */
class Stores {
  /**
   * Each role keeps its main collaborator here: the browser, the database or the context.
   */
  @JvmField var executorServiceOrNull: Any? = null
  @JvmField var readyAsyncCalls: Any? = null
  @JvmField var runningAsyncCalls: Any? = null
  @JvmField var runningSyncCalls: Any? = null
  /**
   * The role: 9 after-import state, 10 browser commands, 11 vault grants.
   */
  @JvmField var classId = 0

  /**
   * Sets only the id and leaves all four fields null, for a role whose fields its maker fills.
   */
  constructor(classId: Int) {
    this.classId = classId
  }

  /**
   * Each page command runs against the browser held in executorServiceOrNull, read when the
   * command runs rather than when it is built.
   */
  constructor(browser: Browser, appCommands: AppCommands, videos: Videos) {
    classId = 10
    executorServiceOrNull = browser
    readyAsyncCalls = appCommands
    runningAsyncCalls = videos
    // getCommands returns this list as it is, in this order.
    runningSyncCalls = listOf(
      tab("find", "Find words the user asks to locate on the open page, never to answer a question; query: the words", true, 0),
      tab("zoom", "Change the open page's text size; query: a percent, in, out or reset", true, 9),
      tab("desktop", "Show the desktop site of the open page; query: on, off or null to switch", false, 10),
      tab("forward", "Go forward on the open page", true, 11),
      tab("reload", "Reload the open page", false, 12),
      tab("scroll", "Scroll the open page; query: down, up, top or bottom", true, 1),
      tab("press", "Press a button or link on the open page by the name it shows, as the user would tap it, such as a cookie banner's Reject all or a video's unmute; never to pay, buy, or send a form with a password; query: the name as the page shows it", false, 2),
      tab("open_link", "Open a link on the open page, such as an article by its headline; query: the link's words as the page shows them", true, 3),
      Command("pause_media", "Pause the video or sound a page plays, as the field's Pause does", BrowserCommandCallbacks(1).also { it.stores = this }, 4),
      page("play_media", "Play again the video or sound paused on the open page", true) { browser, call ->
        // The play runs in the browser's scope (the loop bag Modes2's body, kind 4).
        shownOr(browser)?.let { tab -> browser.scope.launch { playMedia(tab) } }
      },
      tab("close", "Close the open page", false, 5),
      tab("print", "Print the open page or save it as a PDF", false, 6),
      tab("share", "Share the open page's address with another app", false, 7),
      tab("copy_link", "Copy the open page's address", false, 8),
      Command("download_video", "Save the video on the open TikTok, Instagram or X post to the phone; elsewhere it says where this works", BrowserCommandCallbacks(0).also { it.stores = this }, 12),
    )
  }

  /**
   * Vault-grant role: database, vault and keystore keys, plus an id maker that the grant method
   * calls once per grant.
   */
  constructor(db: AlviTecDbImpl, vault: Vault, keys: KeystoreVaultKeys) {
    classId = 11
    executorServiceOrNull = db
    readyAsyncCalls = vault
    runningAsyncCalls = keys
    // Makes the id of each new grant.
    runningSyncCalls = { UUID.randomUUID().toString() }
  }

  /**
   * After-import role: restores the last saved state from the "after-import" preferences, the same
   * keys that save writes.
   */
  constructor(app: AlviTecApp) {
    classId = 9
    val ctx = app.applicationContext
    executorServiceOrNull = ctx
    val prefs = ctx.getSharedPreferences("after-import", 0)
    readyAsyncCalls = prefs
    val uri = prefs.getString("uri", null)
    // The file is rebuilt only when a uri is stored; without one it is null, whatever the other
    // file keys hold.
    val file = if (uri != null) {
      AfterImport.ExportFile(
        uri,
        prefs.getString("name", null) ?: "",
        prefs.getString("place", null),
        prefs.getBoolean("deletable", false),
      )
    } else {
      null
    }
    val tidy = prefs.getBoolean("tidy", false)
    // save writes the mutable flow; readers get the read-only view kept in runningSyncCalls, so
    // both always show the same value.
    val flow = MutableStateFlow(AfterImport.State(file, tidy))
    runningAsyncCalls = flow
    runningSyncCalls = flow.asStateFlow()
  }

  /** Creates a command on the open page that runs [run] with the browser and the query. */
  fun page(name: String, description: String, complete: Boolean, run: (Browser, Any?) -> Any?): Command =
    Command(name, description, complete) { query -> run(executorServiceOrNull as Browser, query) }

  /** A command that runs the browser's tab action [action] on the page shown. */
  fun tab(name: String, description: String, complete: Boolean, action: Int): Command =
    page(name, description, complete) { browser, call ->
      shownOr(browser)?.let { BrowserCommandTabActions(action).also { it.stores = this }.invoke(it, call as CommandCall) }
    }

  /** Plays the paused media of [tab]; when nothing played, says how to start it by hand. */
  suspend fun playMedia(tab: Tab) {
    val timeline = Qa.timeline
    if (timeline.on) {
      timeline.record("page.media.play", buildJsonObject {
        put("tab", tab.id)
        if (tab.private) put("private", true)
      }, false)
    }
    val live = tab.env.live(tab)
    if (!WebViewTab.main { live.bridge.playMedia() }) {
      (readyAsyncCalls as AppCommands).say("Nothing paused to play on this page · tap its play button")
    }
  }

  /** The tab shown, or null after saying that a page must be open. */
  fun shownOr(browser: Browser): Tab? =
    browser.shown.value ?: null.also { (readyAsyncCalls as AppCommands).say("Open a page first") }

  /**
   * The list built by the browser constructor; on any other instance the cast throws.
   */
  fun getCommands(): List<Command> {
    return runningSyncCalls as List<Command>
  }

  /**
   * All grant queries go through the database's vaultQueries.
   */
  fun getQ(): IndexQueries = (executorServiceOrNull as AlviTecDbImpl).vaultQueries

  /**
   * Unlocks the vault with [passphrase], then makes a keystore key and a grant of [scopes] for [owner].
   * Returns the grant's id, or null when the vault stays locked.
   */
  suspend fun grant(owner: String, scopes: ArrayList<String>, passphrase: String): String? {
    val keys = runningAsyncCalls as KeystoreVaultKeys
    val unlocked = (readyAsyncCalls as Vault).unlock(passphrase)
    if (!unlocked) {
      return null
    }
    // The id names both the keystore alias and the database row.
    val id = (runningSyncCalls as () -> String)()
    val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder("vault-grant-$id", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes("GCM")
        .setEncryptionPaddings("NoPadding")
        .build(),
    )
    // The key is created before the row is written.
    generator.generateKey()
    try {
      val db = executorServiceOrNull as AlviTecDbImpl
      db.transaction {
        getQ().insertGrant(id, owner, scopes, System.currentTimeMillis())
      }
      return id
    } catch (e: Exception) {
      keys.deleteGrant(id)
      throw e
    }
  }

  /** IDs of every grant [owner] holds. */
  fun of(owner: String): ArrayList<String> {
    val grants = getQ().grantsOf(owner).executeAsList()
    // Ids follow the order grantsOf returns.
    val ids = ArrayList<String>(grants.size)
    for (g in grants) ids.add(g.id)
    return ids
  }

  /**
   * Each owner appears once however many grants it holds; a null owner value makes the !! throw a
   * NullPointerException.
   */
  fun owners(): List<String> {
    return getQ().grantOwners().executeAsList()
  }

  /** Revokes one grant: its row in a transaction, then its key. */
  fun revoke(id: String) {
    // The row is deleted first. If its transaction throws, the key is left in place.
    val db = executorServiceOrNull as AlviTecDbImpl
    db.transaction {
      getQ().deleteGrantById(id)
    }
    (runningAsyncCalls as KeystoreVaultKeys).deleteGrant(id)
  }

  /** Revokes every grant [owner] holds. */
  fun revokeOwner(owner: String) {
    // The grant list is read once, and each grant is then revoked in its own transaction.
    for (g in getQ().grantsOf(owner).executeAsList()) revoke(g.id)
  }

  /** The after-import state, read-only. */
  val state: StateFlow<AfterImport.State> get() = runningSyncCalls as StateFlow<AfterImport.State>

  /** The app's context, which the after-import role keeps. */
  val context: Context get() = executorServiceOrNull as Context

  /** Stores the whole state and publishes it. */
  fun save(state: AfterImport.State) {
    // Clearing first means a state without a file removes the old file keys, which the constructor
    // then reads back as a null file.
    val e = (readyAsyncCalls as SharedPreferences).edit().clear()
    val f = state.file
    if (f != null) {
      e.putString("uri", f.uri)
      e.putString("name", f.name)
      e.putString("place", f.place)
      e.putBoolean("deletable", f.deletable)
    }
    e.putBoolean("tidy", state.tidy)
    // apply writes to disk in the background, while the flow below is updated at once.
    e.apply()
    (runningAsyncCalls as MutableStateFlow<AfterImport.State>).value = state
  }

}
