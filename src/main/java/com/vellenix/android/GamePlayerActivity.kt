/*
 * Runs a game. onCreate builds the progress views and a NativeRetroSurfaceView, checks panel
 * access, and if access is allowed starts start on a "game-start" worker thread. start prepares
 * the BIOS folder, finds the core and opens the ROM with nativeCreate, then posts the new handle
 * to the main thread, which attaches it to the surface. Key events become joypad presses through
 * buttonFor and nativeSetButton while a handle is set. The destroyed flag and the handle link the
 * worker, the posted step and onDestroy, so each created core is either attached or destroyed.
 */
package com.vellenix.android

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import progress.ProgressState

/**
 * The emulator screen: runs the ROM file of the extra "rom_path" for the system of the extra
 * "system" (gba, ps1, snes, megadrive) in NativeRetroSurfaceView, once the panel allows the retro
 * area, with the system's BIOS folder and the core NativeRetroCore finds. D-pad and game keys
 * press the core's buttons.
 */
class GamePlayerActivity : Activity() {
    /** An input scheduled for an emulated frame (netplay); OrderTieBreaker orders ties by it. */
    class ScheduledNetplayInput(val order: Long)

    /**
     * Worker-thread code posts here, because the BIOS toast and the step that attaches or destroys
     * the new core both need the main thread.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * onDestroy sets this first. The access callback and the posted attach step read it, so
     * nothing is started or attached after the screen is gone.
     */
    @Volatile var destroyed = false
    lateinit var progress: ProgressBar
    lateinit var percentView: TextView
    lateinit var statusView: TextView
    var nativeSurface: NativeRetroSurfaceView? = null
    /**
     * Zero means no core is attached, and press and onDestroy then leave the core alone. It is
     * written only on the main thread, in the posted step and in onDestroy.
     */
    @Volatile private var handle = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the integrity check fails, onCreate returns before any view or surface is set up.
        if (!EndpointGuard.INSTANCE.checkIntegrity(this)) return
        PlayerActivityTv.stopPlaybackForEmulator()
        setContentView(R.layout.activity_game_player)
        progress = findViewById(R.id.game_progress)
        percentView = findViewById(R.id.game_percent)
        statusView = findViewById(R.id.game_status)
        val surface = NativeRetroSurfaceView(this)
        findViewById<FrameLayout>(R.id.game_screen).addView(surface)
        nativeSurface = surface

        // A missing extra becomes an empty string, which is passed on unchanged to the BIOS and
        // core lookups.
        val romPath = intent.getStringExtra("rom_path").orEmpty()
        val system = intent.getStringExtra("system").orEmpty()
        val onProgress = ProgressUpdater(this)
        onProgress(ProgressState(0, "Verificando acesso..."))
        RetroPanelAccess.INSTANCE.refresh(this, false, object : (Boolean) -> Unit {
            override fun invoke(enabled: Boolean) {
                if (!enabled) {
                    onProgress(ProgressState(0, RetroPanelAccess.INSTANCE.getBlockedMessage(this@GamePlayerActivity)))
                } else if (!destroyed) {
                    // Loading runs off the main thread. The progress shown by start goes 20, 50,
                    // then 100, or back to 0 with a message on failure.
                    Thread({ start(romPath, system, onProgress) }, "game-start").start()
                }
            }
        })
    }

    private fun start(romPath: String, system: String, onProgress: ProgressUpdater) {
        val core = NativeRetroCore.INSTANCE
        onProgress(ProgressState(20, "Preparando BIOS..."))
        val systemDir = BiosManager.INSTANCE.getSystemDir(this, system)
        // A non-null warning is posted as a toast, and loading continues either way.
        BiosManager.INSTANCE.getBiosWarning(this, system, systemDir)?.let { warning ->
            main.post { Toast.makeText(this, warning, Toast.LENGTH_LONG).show() }
        }
        onProgress(ProgressState(50, "Carregando core..."))
        val corePath = core.corePath(this, system)
        // A blank path means no core for this system. The message replaces the progress text and
        // no native core is created.
        if (corePath.isBlank()) {
            onProgress(ProgressState(0, core.coreMissingMessage(this, system)))
            return
        }
        val saveDir = File(filesDir, "retro_saves").apply { mkdirs() }
        // The result is a native handle, and 0 means the game could not be opened, which is
        // handled just below.
        val created = core.nativeCreate(corePath, romPath, systemDir.absolutePath, saveDir.absolutePath, false, 0, false)
        if (created == 0L) {
            onProgress(ProgressState(0, "Não foi possível abrir o jogo."))
            return
        }
        onProgress(ProgressState(100, "Jogo carregado"))
        // This runs after onDestroy may already have finished. In that case onDestroy saw a zero
        // handle, so the new core must be destroyed here or it would never be released.
        main.post {
            if (destroyed) {
                core.nativeDestroy(created)
            } else {
                handle = created
                nativeSurface?.attachCore(created)
            }
        }
    }

    /** The core's joypad button for a key (B 0, Y 1, Select 2, Start 3, directions 4-7, A 8, X 9, L 10, R 11). */
    private fun buttonFor(keyCode: Int): Int = when (keyCode) {
        KeyEvent.KEYCODE_BUTTON_B -> 0
        KeyEvent.KEYCODE_BUTTON_Y -> 1
        KeyEvent.KEYCODE_BUTTON_SELECT -> 2
        KeyEvent.KEYCODE_BUTTON_START -> 3
        KeyEvent.KEYCODE_DPAD_UP -> 4
        KeyEvent.KEYCODE_DPAD_DOWN -> 5
        KeyEvent.KEYCODE_DPAD_LEFT -> 6
        KeyEvent.KEYCODE_DPAD_RIGHT -> 7
        // Center and Enter also press A, so a remote without game buttons can still confirm.
        KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> 8
        KeyEvent.KEYCODE_BUTTON_X -> 9
        KeyEvent.KEYCODE_BUTTON_L1 -> 10
        KeyEvent.KEYCODE_BUTTON_R1 -> 11
        else -> -1
    }

    private fun press(keyCode: Int, pressed: Boolean): Boolean {
        val button = buttonFor(keyCode)
        // Returning false for an unmapped key, or before a core exists, lets onKeyDown and onKeyUp
        // fall back to the Activity's own handling, for example for Back.
        if (button < 0 || handle == 0L) return false
        NativeRetroCore.INSTANCE.nativeSetButton(handle, button, pressed)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = press(keyCode, true) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = press(keyCode, false) || super.onKeyUp(keyCode, event)

    override fun onDestroy() {
        // This is set before the core is released, so a still-pending attach step destroys its own
        // core instead of attaching it.
        destroyed = true
        // The surface lets go of the core before the handle is destroyed and cleared.
        nativeSurface?.detachCore()
        if (handle != 0L) NativeRetroCore.INSTANCE.nativeDestroy(handle)
        handle = 0L
        super.onDestroy()
    }
}
