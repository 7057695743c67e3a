package com.obleria.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The phone's audio route as a sync report needs it: output devices, music volume and the output's native format. */
object AudioEnvironment {
    fun read(context: Context): JSONObject {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        val types = outputs.map { it.type }.toSet()
        val environment = JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("outputs", devices(outputs))
            .put("bluetoothA2dp", AudioDeviceInfo.TYPE_BLUETOOTH_A2DP in types)
            .put("bluetoothLe", AudioDeviceInfo.TYPE_BLE_HEADSET in types || AudioDeviceInfo.TYPE_BLE_SPEAKER in types)
            .put("wired", AudioDeviceInfo.TYPE_WIRED_HEADSET in types || AudioDeviceInfo.TYPE_WIRED_HEADPHONES in types)
            .put("speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER in types)
            .put("musicVolume", audio.getStreamVolume(AudioManager.STREAM_MUSIC))
            .put("musicMaxVolume", audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
            .put("outputSampleRate", property(audio, AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE))
            .put("outputFramesPerBuffer", property(audio, AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER))
        // The devices media plays to right now; older releases only list what is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val media = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()
            runCatching { audio.getAudioDevicesForAttributes(media) }
                .onSuccess { environment.put("mediaRoute", devices(it)) }
        }
        return environment
    }

    private fun devices(list: List<AudioDeviceInfo>) = JSONArray().apply {
        list.forEach { put(JSONObject().put("type", typeName(it.type)).put("name", it.productName?.toString().orEmpty())) }
    }

    private fun property(audio: AudioManager, key: String): Any = audio.getProperty(key)?.toIntOrNull() ?: JSONObject.NULL

    private fun typeName(type: Int) = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wiredHeadset"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wiredHeadphones"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetoothA2dp"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetoothSco"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "bleHeadset"
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> "bleSpeaker"
        AudioDeviceInfo.TYPE_HEARING_AID -> "hearingAid"
        AudioDeviceInfo.TYPE_HDMI -> "hdmi"
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
        AudioDeviceInfo.TYPE_TELEPHONY -> "telephony"
        else -> "type$type"
    }
}

data class CalibrationMeasurement(
    val time: Long,
    val name: String,
    val correction: Int,
    val before: String,
    val after: String,
    val notes: String,
    val environment: JSONObject,
)

/** Saved calibrations, a JSON array in the app's files, so they survive a restart. */
class CalibrationStore(private val context: Context) {
    private val file get() = File(context.filesDir, "calibrations.json")

    suspend fun load(): List<CalibrationMeasurement> = withContext(Dispatchers.IO) { read() }

    suspend fun add(measurement: CalibrationMeasurement): List<CalibrationMeasurement> = withContext(Dispatchers.IO) {
        (read() + measurement).also { all -> file.writeText(JSONArray(all.map(::toJson)).toString()) }
    }

    fun report(environment: JSONObject, measurements: List<CalibrationMeasurement>, note: String): String = JSONObject()
        .put("schema", "obleria-audio-sync/v1")
        .put("createdAt", Instant.now().toString())
        .put("note", note)
        .put("environment", environment)
        .put("measurements", JSONArray(measurements.map { toJson(it).put("recordedAt", Instant.ofEpochMilli(it.time).toString()) }))
        .toString(2)

    private fun read(): List<CalibrationMeasurement> {
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        return List(array.length()) { fromJson(array.getJSONObject(it)) }
    }

    private fun toJson(m: CalibrationMeasurement) = JSONObject()
        .put("time", m.time).put("name", m.name).put("correctionMs", m.correction)
        .put("before", m.before).put("after", m.after).put("notes", m.notes).put("environment", m.environment)

    private fun fromJson(o: JSONObject) = CalibrationMeasurement(
        o.getLong("time"), o.optString("name"), o.getInt("correctionMs"), o.optString("before"),
        o.optString("after"), o.optString("notes"), o.optJSONObject("environment") ?: JSONObject(),
    )
}
