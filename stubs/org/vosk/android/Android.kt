// Stand-in for vosk-android's phone-microphone reader: no microphone and no Vosk native library on
// these machines, so it only keeps the listener.
package org.vosk.android

import org.vosk.Recognizer

interface RecognitionListener {
    fun onPartialResult(hypothesis: String?)
    fun onResult(hypothesis: String?)
    fun onFinalResult(hypothesis: String?)
    fun onError(exception: Exception?)
    fun onTimeout()
}

class SpeechService(recognizer: Recognizer, sampleRate: Float) {
    private var ecouteur: RecognitionListener? = null
    fun startListening(listener: RecognitionListener): Boolean { ecouteur = listener; return true }
    fun stop(): Boolean { val actif = ecouteur != null; ecouteur = null; return actif }
    fun shutdown() { ecouteur = null }
}
