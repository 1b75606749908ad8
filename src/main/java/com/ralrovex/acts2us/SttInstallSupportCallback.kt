/*
 * Picks an on-device speech language tag from the recognizer's support report, asks the recognizer
 * to download that model, and reports the outcome through cb with the request id. On error it
 * still tries the download for chosen.
 */
package com.ralrovex.acts2us

import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.SpeechRecognizer

internal class SttInstallSupportCallback(
    private val b: Bridge,
    private val id: String,
    private val recognizer: SpeechRecognizer,
    private val base: String,
    private val chosen: String
) : RecognitionSupportCallback {
    override fun onSupportResult(sp: RecognitionSupport) {
        val pool = sp.supportedOnDeviceLanguages + sp.installedOnDeviceLanguages + sp.pendingOnDeviceLanguages
        // An exact match wins: a supported, installed or pending tag equal to chosen, ignoring
        // case, whose two() equals base, so "en-gb" matches chosen "en-GB". Otherwise it takes the
        // first supported or pending tag with that base. Installed tags are left out of this
        // second search.
        val tag = pool.firstOrNull { b.two(it) == base && it.equals(chosen, ignoreCase = true) }
            ?: (sp.supportedOnDeviceLanguages + sp.pendingOnDeviceLanguages).firstOrNull { b.two(it) == base }
        if (tag == null) { b.cb(id, false, "no offline speech pack for this language"); return }
        try {
            recognizer.triggerModelDownload(b.recIntent(tag))
            b.cb(id, true, tag)
        } catch (e: Exception) { b.cb(id, false, e.message ?: "failed") }
    }

    override fun onError(error: Int) {
        // Success here reports an empty string instead of a tag. Failure reports "e" plus the
        // error code, not the exception message.
        try { recognizer.triggerModelDownload(b.recIntent(chosen)); b.cb(id, true, "") }
        catch (e2: Exception) { b.cb(id, false, "e$error") }
    }
}
