package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.ui.ScreenState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.app.SessionConfig
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.ui.sky.BandSwitchState
import com.taldarix.nightfront.remote.server.RemoteConnection
import com.taldarix.nightfront.remote.server.RemoteServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Holds the app's shared, multi-window state: the window roster, the
 * selected window, the app-level listener and the shared engine.
 *
 * [sessions] is Compose-observable so the mosaic recomposes when a window
 * is added or removed; [selectedId] picks the current window.
 */
class Workspace(
  val server: RemoteServer = serverSettingsStore(),
) {
  val sessions: SnapshotStateList<ScreenState> = mutableStateListOf()
  val appSettings by lazy { AppSettingsState(CoroutineScope(SupervisorJob() + Dispatchers.Main)) }
  val discovery by lazy { CatalogLoader() }
  // One engine shared by every window, reading the shared discovery.
  private val engineLazy = lazy { BandSwitchState(catalog = { discovery }) }
  val engine: BandSwitchState by engineLazy

  /// The engine if it has already been created, else `null`; never
  /// forces its creation.
  val engineIfReady: BandSwitchState?
    get() = if (engineLazy.isInitialized()) engine else null

  /** Id of the selected window; `null` until one is selected. */
  var selectedId: String? by mutableStateOf(null)
    private set
  /**
   * Null when nothing is selected or when no window has the selected id.
   */
  val selectedSession: ScreenState? get() = sessions.firstOrNull { it.sessionId == selectedId }

  /// Why the listener last failed to start; `null` after a successful start.
  var status: String? by mutableStateOf(null)
    private set

  /// Set by [startListening]; cleared whenever a window is selected or added.
  var isListening: Boolean by mutableStateOf(false)
    private set

  /**
   * This only sets the flag; it does not start the listener.
   */
  fun startListening() { isListening = true }

  /// The app-level listener, absent until started.
  var listener: RemoteConnection? by mutableStateOf(null)
    private set
  val hasListener: Boolean get() = listener != null

  /// Starts the listener on [address] with [token] unless one is already up.
  /// Returns whether the listener is now up; on failure the reason goes
  /// to [status].
  fun startListenerAt(address: InetSocketAddress, token: String): Boolean {
    // When the listener is already up, this reports success and leaves status as it is.
    if (listener != null) return true
    return try {
      listener = server.start(address = address, apiToken = token)
      status = null
      true
    } catch (e: Exception) {
      // Report the failure through the status line instead of throwing.
      val host = address.hostString
      val port = address.port
      // Uses the exception class name when the exception has no message.
      status = "Could not listen on $host:$port — ${e.message ?: e::class.simpleName}."
      false
    }
  }

  fun stopListener() {
    listener?.close()
    listener = null
  }

  fun selectSession(session: ScreenState) {
    selectedId = session.sessionId
    // Selecting a window always ends listening mode.
    isListening = false
  }

  fun addAndSelect(session: ScreenState) {
    sessions += session
    selectedId = session.sessionId
    isListening = false
  }

  /// Adds [session] without selecting it.
  fun addSession(session: ScreenState) { sessions += session; Unit }

  /// Loads the session file at [f]. A window already bound to that file
  /// (path match) is returned as is; otherwise a new window is loaded from
  /// the file and added. Either way the window is selected when
  /// [bindInPlace] is set. Returns the owning window, or the load error.
  fun loadSession(f: File, bindInPlace: Boolean): Result<ScreenState> {
    // Canonical form so that two spellings of one path find the same window.
    val canonical = f.canonicalPath
    val existing = findSessionByPath(canonical)
    if (existing != null) {
      if (bindInPlace) selectSession(existing)
      return Result.success(existing)
    }
    try {
      val bytes = f.readBytes()
      // The file is parsed before any window is created, so a file that cannot be read or decoded
      // adds no window.
      val session = ConfigTargets.solver.decodeFromString(SessionConfig.serializer(), String(bytes))
      val fresh = createSession()
      fresh.model.applySession(session)
      fresh.model.loadFromBytes(f, bytes)
      if (bindInPlace) addAndSelect(fresh) else addSession(fresh)
      // This is recorded only after the window is in the roster.
      AppPreferencesStore.addRecentFile(f)
      return Result.success(fresh)
    } catch (t: Throwable) {
      // Any throwable, not just an I/O error, is returned as a failure instead of propagating.
      return Result.failure(t)
    }
  }

  /// Opens the files at [paths] again, as the last run left them, and selects the one at
  /// [selectedIndex] (the first when it is out of range); a file that can no longer be read is
  /// skipped. With none opened, one new window is added and selected.
  fun reopenFiles(paths: List<String>, selectedIndex: Int) {
    val reopened = paths.mapNotNull { loadSession(File(it), false).getOrNull() }
    val selected = reopened.getOrNull(selectedIndex) ?: reopened.firstOrNull()
    if (selected != null) selectSession(selected) else addAndSelect(createSession())
  }

  /// The window already bound to the file at [canonicalPath], if any.
  fun findSessionByPath(canonicalPath: String): ScreenState? =
    sessions.firstOrNull { it.model.currentFile?.canonicalPath == canonicalPath }

  /** Canceling the window's scope stops its work before it is removed. */
  fun removeSession(session: ScreenState) {
    session.scope.cancel()
    // The index is taken before removal so that a neighbour can be selected. A window not in the
    // roster stops here, after its scope is cancelled.
    val index = sessions.indexOf(session)
    if (index < 0) return
    sessions.removeAt(index)
    // Let an already created engine forget the removed window.
    engineIfReady?.removeWindow(session.sessionId)
    if (sessions.isEmpty()) {
      // Never leave the roster empty: a fresh window takes the place.
      val replacement = createSession()
      sessions += replacement
      selectedId = replacement.sessionId
    } else if (selectedId == session.sessionId) {
      // Selects the window that moved into the removed slot, or the new last one. For example,
      // removing index 2 of 3 selects index 1.
      selectedId = sessions[index.coerceAtMost(sessions.size - 1)].sessionId
    }
  }

  /** True from a frame queued on the sky engine until the sky map showed it. */
  var busy: Boolean by mutableStateOf(false)

  /** A frame was queued: the sky map comes up to show it. */
  fun startBusy() { busy = true; startListening() }

  /// What the host program does for the workspace's dialogs; MainWindow sets it.
  var callbacks = Callbacks()

  /// [hostAction] quits NightFront (the Move dialog's "Quit NightFront").
  class Callbacks(val hostAction: () -> Unit = {})
}
