/*
 * Captures speech from a Bluetooth SCO headset microphone and feeds it to a Vosk recognizer on a
 * background thread, which reports through a RecognitionListener. demarrer sets communication
 * mode, routes audio to the SCO device and waits up to about 4 s for the input to appear. It then
 * opens an AudioRecord and starts the reading thread. arreter stops that thread and hands routing
 * back through liberer. The thread and callers share actif, pause and suivant, which are volatile
 * so each side sees the other's writes.
 */
package fr.dorvoria.temps

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener

/**
 * Micro d'un casque Bluetooth. La capture passe par le routage SCO en mode IN_COMMUNICATION
 * (Build < 31 : startBluetoothSco/setBluetoothScoOn ; Build ≥ 31 : setCommunicationDevice sur
 * l'appareil TYPE_BLUETOOTH_SCO), puis l'audio est lu à 16 kHz et passé au reconnaisseur Vosk.
 */
class EcouteBluetooth(
    private val c: Context,
    recoInitial: Recognizer,
    private val ecouteur: RecognitionListener
) {

    companion object {
        /**
         * Sample rate in Hz for both the buffer size query and the AudioRecord; at 16000 samples
         * per second, the 3200-sample buffer holds 200 ms.
         */
        private const val RATE = 16000

        /** Vrai si un micro Bluetooth est joignable (sans rien activer). */
        fun disponible(c: Context): Boolean {
            // Any exception during the query yields false instead of propagating.
            return try {
                val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                if (Build.VERSION.SDK_INT >= 31) {
                    am.availableCommunicationDevices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                } else {
                    @Suppress("DEPRECATION")
                    am.getDevices(AudioManager.GET_DEVICES_ALL)
                        .any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                }
            } catch (_: Exception) {
                false
            }
        }

        /**
         * Returns the first input device of type Bluetooth SCO, or null when none is listed;
         * demarrer polls it after requesting routing.
         */
        fun entree(c: Context): AudioDeviceInfo? {
            val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            return am.getDevices(AudioManager.GET_DEVICES_INPUTS)
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
        }
    }

    private val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var reco: Recognizer = recoInitial
    /**
     * Recognizer waiting to be swapped in; written by remplacer and consumed, then set back to
     * null, by the reading thread.
     */
    @Volatile private var suivant: Recognizer? = null
    /**
     * Loop flag of the reading thread; set true just before the thread starts and cleared first
     * thing in arreter.
     */
    @Volatile private var actif = false
    private var rec: AudioRecord? = null
    private var fil: Thread? = null

    /**
     * When true, the thread keeps draining the recorder but skips recognition.
     */
    @Volatile private var pause = false
    fun setPause(p: Boolean) { pause = p }

    /** Pose un nouveau reconnaisseur, pris en compte au prochain tour de lecture. */
    fun remplacer(r: Recognizer) {
        // A previous replacement that the thread never picked up is closed here, since it is
        // overwritten and will not be used.
        val ancien = synchronized(this) { suivant.also { suivant = r } }
        try { ancien?.close() } catch (_: Exception) {}
    }

    /** Active le routage SCO puis lance la capture. Retourne vrai si le micro BT tourne. */
    fun demarrer(): Boolean {
        return try {
            // Communication mode is set before routing; every failure path below calls liberer to
            // return to MODE_NORMAL.
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            if (Build.VERSION.SDK_INT >= 31) {
                val appareil = am.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                // A null device or a false return from setCommunicationDevice means no SCO route,
                // so the mode change is undone.
                if (appareil == null || !am.setCommunicationDevice(appareil)) {
                    liberer()
                    return false
                }
            } else {
                @Suppress("DEPRECATION")
                am.startBluetoothSco()
                @Suppress("DEPRECATION")
                am.setBluetoothScoOn(true)
            }
            // Le routage SCO s'établit après un court délai : on attend l'entrée BT (≤ 4 s).
            var dev: AudioDeviceInfo? = null
            // 20 attempts with a 200 ms sleep after each miss bound the wait at 20 × 200 = 4000
            // ms; once dev is found the remaining iterations do nothing.
            repeat(20) {
                if (dev == null) {
                    dev = entree(c)
                    if (dev == null) Thread.sleep(200)
                }
            }
            if (dev == null) { liberer(); return false }

            val minBuf = AudioRecord.getMinBufferSize(
                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            // getMinBufferSize returns a negative error code when the format is not supported.
            if (minBuf <= 0) { liberer(); return false }
            @Suppress("MissingPermission")
            val r = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 4
            )
            if (r.state != AudioRecord.STATE_INITIALIZED) {
                r.release()
                liberer()
                return false
            }
            // Pins the recording to the SCO input found above.
            r.preferredDevice = dev
            r.startRecording()
            rec = r
            actif = true
            fil = Thread {
                val buf = ShortArray(3200) // 200 ms à 16 kHz
                while (actif) {
                    // The swap happens only on this thread, so reco is never replaced while
                    // acceptWaveForm runs on it. Taking suivant is locked against remplacer, so a
                    // recognizer is either taken here or closed there, never both.
                    synchronized(this@EcouteBluetooth) { suivant.also { suivant = null } }?.let {
                        val ancien = reco
                        reco = it
                        try { ancien.close() } catch (_: Exception) {}
                    }
                    // A negative n is an error code and ends the thread; the error is reported
                    // only if no stop was requested.
                    val n = r.read(buf, 0, buf.size)
                    if (n < 0) {
                        if (actif) ecouteur.onError(Exception("lecture audio Bluetooth : $n"))
                        return@Thread
                    }
                    if (n == 0 || pause) continue
                    try {
                        // acceptWaveForm returns true when an utterance is complete, so the final
                        // result goes to onResult; otherwise the running hypothesis goes to
                        // onPartialResult.
                        if (reco.acceptWaveForm(buf, n)) {
                            ecouteur.onResult(reco.result)
                        } else {
                            ecouteur.onPartialResult(reco.partialResult)
                        }
                    } catch (e: Exception) {
                        if (actif) ecouteur.onError(e)
                        return@Thread
                    }
                }
            }.apply { name = "ndf-micro-bt"; start() }
            true
        } catch (_: Exception) {
            // Any exception during setup tears down whatever was started, including routing.
            arreter()
            false
        }
    }

    /**
     * Clearing actif first lets the loop exit; the join waits at most 2.5 s before the recorder is
     * released.
     */
    fun arreter() {
        actif = false
        try { rec?.stop() } catch (_: Exception) {}
        try { fil?.join(2500) } catch (_: Exception) {}
        try { rec?.release() } catch (_: Exception) {}
        // Recognizers are closed only once the thread has finished, so one still inside
        // acceptWaveForm is not closed under it.
        if (fil?.isAlive != true) {
            try { reco.close() } catch (_: Exception) {}
            try { suivant?.close() } catch (_: Exception) {}
            suivant = null
        }
        rec = null
        fil = null
        liberer()
    }

    /**
     * Undoes the routing matching the running API level and restores normal mode; errors are
     * ignored so it can run from any failure path.
     */
    private fun liberer() {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                am.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                am.stopBluetoothSco()
                @Suppress("DEPRECATION")
                am.setBluetoothScoOn(false)
            }
            am.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
    }
}
