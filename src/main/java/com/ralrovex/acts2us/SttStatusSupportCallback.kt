/*
 * Sorts the on-device speech status of language l into "yes", "pending", "need" or "online" and
 * hands it to done. It also updates sttTag and sttOnDevice.
 */
package com.ralrovex.acts2us

import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.SpeechRecognizer

internal class SttStatusSupportCallback(
    private val b: Bridge,
    private val l: String,
    private val recognizer: SpeechRecognizer,
    private val done: (String) -> Unit
) : RecognitionSupportCallback {
    private fun has(wanted: String, list: List<String>): Boolean =
        list.any { b.two(it) == wanted }

    override fun onSupportResult(s: RecognitionSupport) {
        // remember the exact installed tag for on-device STT of each language
        s.installedOnDeviceLanguages.forEach { b.sttTag[b.two(it)] = it }
        // The order of the checks sets precedence, so a language that is both installed and
        // supported yields "yes".
        val st = when {
            has(l, s.installedOnDeviceLanguages) -> "yes"
            has(l, s.pendingOnDeviceLanguages) -> "pending"
            has(l, s.supportedOnDeviceLanguages) -> "need"
            else -> "online"
        }
        // record whether this language has an offline pack installed
        if (st == "yes") b.sttOnDevice.add(l) else b.sttOnDevice.remove(l)
        // The recognizer is destroyed before done runs, so done must not use it.
        recognizer.destroy()
        done(st)
    }

    /**
     * An error reports "online" and leaves sttOnDevice and sttTag unchanged.
     */
    override fun onError(error: Int) {
        recognizer.destroy()
        done("online")
    }
}
