package com.obleria.phone

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.obleria.bluetooth.HidRemoteController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One Bluetooth HID session per process, outliving the activity's view model. While it is active,
 * leaving the app sets [error] to [FOREGROUND_REQUIRED] and the controller's state error to
 * [BluetoothController.FOREGROUND_LOST] or [BluetoothController.BACKGROUND_HINT]; an activity
 * starting again clears both.
 */
class BluetoothRemoteSession private constructor(private val app: Application) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val controller = HidRemoteController(app, scope)
    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val lifecycle = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            _error.value = null
            controller.setError(null)
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    init { app.registerActivityLifecycleCallbacks(lifecycle) }

    /** Checks permission and adapter and registers the HID app (the controller reports why not). */
    fun start(): Result<Unit> {
        _error.value = null
        return controller.start().onSuccess { _active.value = true }
    }

    fun stop() {
        controller.stop()
        _active.value = false
        _error.value = null
    }

    fun connect(address: String): Result<Unit> = controller.connect(address).onSuccess { _active.value = true }

    /** With take-over on, a fresh registration connects the last TV without a tap. */
    fun setTakeOverEnabled(on: Boolean) { controller.reconnectOnRegister = on }

    fun uiBackground() {
        if (!_active.value) return
        _error.value = FOREGROUND_REQUIRED
        val connected = controller.state.value.isConnected
        controller.setError(if (connected) BluetoothController.FOREGROUND_LOST else BluetoothController.BACKGROUND_HINT)
    }

    companion object {
        /** Shown on the Bluetooth card too, so it reads as a sentence. */
        const val FOREGROUND_REQUIRED = "Keep ObleRia open while the Bluetooth remote is in use."
        @Volatile private var instance: BluetoothRemoteSession? = null

        /** The process's session; a new Application (as in every Robolectric test) gets a new one. */
        fun get(app: Application): BluetoothRemoteSession = synchronized(this) {
            instance?.takeIf { it.app === app } ?: BluetoothRemoteSession(app).also { fresh ->
                instance?.let { old -> old.scope.cancel(); old.app.unregisterActivityLifecycleCallbacks(old.lifecycle) }
                instance = fresh
            }
        }
    }
}

/** Values of the Bluetooth controller state's `error`. */
object BluetoothController {
    const val FOREGROUND_LOST = "foreground-lost"
    const val BACKGROUND_HINT = "background-hint"
}
