// Stand-in for Vosk speech recognition: its model and native library aren't available on these
// machines, so it recognizes nothing.
package org.vosk

import java.io.File
import java.io.IOException

class Model(path: String) {
    init { if (!File(path).isDirectory) throw IOException("Failed to create a model from $path") }
}

class Recognizer(model: Model, sampleRate: Float, grammar: String) {
    fun acceptWaveForm(data: ShortArray, len: Int) = false
    val result = "{\"text\" : \"\"}"
    val partialResult = "{\"partial\" : \"\"}"
    val finalResult = result
    fun close() {}
}
