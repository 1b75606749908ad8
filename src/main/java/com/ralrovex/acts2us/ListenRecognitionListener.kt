/*
 * Forwards speech recognition callbacks as ev events tagged with id: ready, rms, end, error,
 * partial and final. Only the first hypothesis of each result list is sent, and a missing bundle
 * or list sends an empty string.
 */
package com.ralrovex.acts2us

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

internal class ListenRecognitionListener(private val b: Bridge, private val id: String) : RecognitionListener {
    /**
     * Starts at zero, so the first level callback always passes the throttle.
     */
    private var lastRms = 0L
    override fun onReadyForSpeech(p: Bundle?) { b.ev(id, "ready", "") }
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(v: Float) {
        val n = System.currentTimeMillis()
        // Sends at most one level event per 100 ms.
        if (n - lastRms < 100) return
        lastRms = n
        // Maps the level linearly into 0..1, so -2 gives 0, 4 gives 0.5, and 10 or above gives 1.
        b.ev(id, "rms", ((v + 2f) / 12f).coerceIn(0f, 1f).toString())
    }
    override fun onBufferReceived(t: ByteArray?) {}
    override fun onEndOfSpeech() { b.ev(id, "end", "") }
    override fun onError(e: Int) { b.ev(id, "error", "e$e") }
    override fun onResults(r: Bundle?) {
        val text = r?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: ""
        b.ev(id, "final", text)
    }
    override fun onPartialResults(p: Bundle?) {
        val text = p?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: ""
        b.ev(id, "partial", text)
    }
    override fun onEvent(t: Int, p: Bundle?) {}
}
