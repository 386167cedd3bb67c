/*
 * Carries out the viewer's commands: network scan, relay editing, connect and disconnect, clicks
 * and keys, and checks on the saved connections store. The mode number passed in picks the
 * command. run does the work for a mode. onResult takes what session work hands back and moves it
 * to the UI thread through MainTask. Network work is posted to the session as SessionTask,
 * ConnectAction or RequestKeyFrameAction, with a new MainActions of another mode as the callback.
 * One class therefore serves as both command and reply handler.
 */
package app.stream

import android.app.AlertDialog
import android.content.Context
import android.net.wifi.WifiManager
import android.text.InputType
import android.view.View
import android.widget.EditText
import action.Action
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes
import org.allavik.monkviewer.MainActivity

class MainActions(@JvmField val activity: MainActivity, val mode: Int) :
    Action {

    // The session is null when the native client could not be loaded; then the action is skipped.
    private fun hasSession(): Boolean = activity.session != null

    /**
     * Most modes return Unit, but mode 7 returns a Boolean and mode 11 returns the preferences
     * object, so callers must know which mode they built.
     */
    override fun run(): Any? {
        when (mode) {
            0 -> {
                if (hasSession()) {
                    activity.status.text = "Scanning local network\u2026"
                    val manager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val previousLock = activity.multicastLock
                    // An earlier scan's lock is released before a new one is taken, so repeated
                    // scans do not leave an old lock held.
                    if (previousLock != null && previousLock.isHeld) {
                        previousLock.release()
                    }
                    val lock = manager.createMulticastLock("monkviewer-discovery")
                    // Without reference counting, the single release on the next scan frees the
                    // lock however often acquire ran.
                    lock.setReferenceCounted(false)
                    lock.acquire()
                    activity.multicastLock = lock
                    val session = activity.session
                    // Discovery runs on the session, and its result comes back through a mode 8
                    // instance, whose onResult expects an array of host strings.
                    session.post(SessionTask(MainActions(activity, 8), session, 1))
                }
                return Unit
            }
            1 -> {
                val linksField = EditText(activity)
                linksField.setHint("One relay link per line"); linksField.minLines = 4
                linksField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                // The field is prefilled with the stored relays text, and DialogClickHandler mode
                // 0 reads it back on Save.
                linksField.setText(activity.relays)
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("Relay links")
                builder.setMessage("The public relay is enabled initially. Clear and save to disable it, or paste your own relay links. Stored only on this device.")
                builder.setView(linksField); builder.setNegativeButton("Cancel", null)
                builder.setPositiveButton(
                    "Save", DialogClickHandler(activity, linksField, 0)
                ).show(); return Unit
            }
            2 -> {
                activity.disconnect(); return Unit
            }
            3 -> {
                val session = activity.session; val position = activity.lastPosition
                // Two pointer events are sent back to back at the last known position, with value
                // 2 and then 0.
                NetworkSession.sendPointer(session, position.x, position.y, 2)
                NetworkSession.sendPointer(session, position.x, position.y, 0); return Unit
            }
            4 -> {
                // Ctrl + Alt + Delete as HID usage codes
                activity.tapKeys(intArrayOf(224, 226, 76)); return Unit
            }
            5 -> {
                val keyLabels =
                    arrayOf<CharSequence>("Escape", "Tab", "Enter", "Backspace", "Up", "Down", "Left", "Right", "Space")
                val builder = AlertDialog.Builder(activity); builder.setTitle("Remote keys")
                // Each label pairs with the code at the same index, so both arrays must keep the
                // same length and order; Type text opens a separate text input dialog.
                builder.setItems(
                    keyLabels, DialogClickHandler(
                        activity, intArrayOf(
                            41,
                            43, 40, 42, 82, 81, 80, 79, 44
                        ), 2
                    )); builder.setPositiveButton("Type text", TextInputDialog(activity))
                builder.show(); return Unit
            }
            6 -> {
                // This acts only while streaming, and the four fields change together under the
                // renderer's lock for any code that also locks it.
                if (activity.streaming) { val renderer = activity.renderer
                    synchronized(renderer) { renderer.pendingConfig = null; renderer.presentedConfig = null; renderer.presentedTarget =
                        null; renderer.ready = true }
                }; return Unit
            }
            7 -> { val path = File(activity.dataDir, "shared_prefs/connections.xml").toPath()
                try {
                    // Both connections.xml and connections.xml.bak are checked. NOFOLLOW_LINKS
                    // makes a symbolic link count as present. The result is true only when both
                    // are missing. Any failure other than NoSuchFileException, such as a
                    // permission error, yields false.
                    val filesArr = listOf(path, path.resolveSibling("${path.fileName}.bak"))
                    for (file in filesArr) {
                        try { Files.readAttributes(file,
                                BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS
                            ); return false
                        } catch (ignored: NoSuchFileException) { } }; return true
                } catch (ignored: Exception) { return false } }
            // The key frame request is posted only when a session exists.
            9 -> { if (hasSession()) { val session = activity.session
                    session.post(RequestKeyFrameAction(0, session))
                }; return Unit
            }
            // Returns the private connections store rather than Unit.
            11 -> return activity.getSharedPreferences("connections", Context.MODE_PRIVATE)
            else -> {
                if (hasSession()) {
                    val address = activity.address.text.toString().trim()
                    if (address.isEmpty()) { activity.address.error = "Enter an address or key code"
                    } else { activity.saveHost(address, activity.loadHosts().firstOrNull { it.first == address }?.second ?: address)
                        activity.status.text = "Connecting\u2026"
                        activity.info.text = "Connecting\u2026"; activity.info.visibility = View.VISIBLE
                        activity.streaming = true; activity.wasConnected = false
                        activity.renderer.reset(); activity.home.visibility = View.GONE
                        activity.stream.visibility = View.VISIBLE
                        // Immersive sticky full screen hides the status and navigation bars while
                        // the stream view is shown.
                        activity.window.decorView.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // The secret is read and the field cleared before the connect is posted,
                        // so it does not stay in the form.
                        activity.surface.requestFocus(); val secret = activity.secret.text.toString()
                        activity.secret.text.clear(); val session = activity.session
                        // Each stored relay line is transformed by StringMapper mode 0 and then
                        // kept only if StringMapper mode 1 returns true.
                        val links = activity.relays.lineSequence()
                            .map { StringMapper(0).transform(it) as String }
                            .filter { StringMapper(1).transform(it) as Boolean }
                            .toList().toTypedArray()
                        // Mode 6 is the callback that ConnectAction receives.
                        val clearRenderer = MainActions(activity, 6)
                        session.post(ConnectAction(session, clearRenderer, address, secret, links))
                    }
                }
                return Unit
            }
        }
    }

    /**
     * Posts results to the UI thread through MainTask. Mode 8 expects the discovery array and uses
     * MainTask mode 2. Every other mode treats the value as a message string for MainTask mode 0,
     * so a non-String value there fails the cast.
     */
    fun onResult(value: Any?): Any? {
        when (mode) {
            8 -> { @Suppress("UNCHECKED_CAST")
                val hosts = value as Array<String>
                val mainTask = MainTask(activity, hosts, 2)
                activity.runOnUiThread(mainTask)
            }
            else -> {
                val message = value as String
                val mainTask = MainTask(activity, message, 0)
                activity.runOnUiThread(mainTask)
            } }
        return Unit
    } }
