package com.obleria.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Eight seconds of the phone's microphone (16 kHz mono PCM16) as a WAV file in the cache's
 * recordings folder, to compare the TV's picture and sound by ear or in an editor.
 */
object MicrophoneCapture {
    private const val RATE = 16_000
    private const val SECONDS = 8

    suspend fun recordEightSeconds(context: Context): File = withContext(Dispatchers.IO) {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Allow the microphone to record the audio sync test.")
        }
        val minBuffer = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuffer <= 0) throw IOException("This phone cannot record 16 kHz audio.")
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuffer, RATE),
        )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IOException("The microphone could not be opened. Close other apps that use it and try again.")
        }
        val file = File(File(context.cacheDir, "recordings").apply { mkdirs() }, "audio-sync-${System.currentTimeMillis()}.wav")
        try {
            RandomAccessFile(file, "rw").use { out ->
                out.write(ByteArray(HEADER))
                record.startRecording()
                if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    throw IOException("The microphone is busy in another app.")
                }
                val total = RATE * 2 * SECONDS
                val buffer = ByteArray(RATE / 5) // 100 ms
                var written = 0
                var empty = 0
                // Ends by the byte count; an empty read waits a little and gives up after a second.
                while (written < total) {
                    ensureActive()
                    val n = record.read(buffer, 0, minOf(buffer.size, total - written))
                    if (n < 0) throw IOException("The microphone stopped (error $n).")
                    if (n == 0) {
                        if (++empty > 50) throw IOException("The microphone delivered no audio.")
                        delay(20)
                        continue
                    }
                    empty = 0
                    out.write(buffer, 0, n)
                    written += n
                }
                out.seek(0)
                out.write(header(written))
            }
            file
        } catch (error: Throwable) {
            file.delete()
            throw error
        } finally {
            runCatching { record.stop() }
            record.release()
        }
    }

    private const val HEADER = 44

    private fun header(dataBytes: Int): ByteArray = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1) // PCM, mono
        .putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(dataBytes)
        .array()
}
