/*
 * Turns a support report into JSON. The installed languages, reduced by two() and deduplicated, go
 * to done. The union of supported, installed and pending languages is stored under "sup" in out.
 */
package com.ralrovex.acts2us

import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.SpeechRecognizer
import org.json.JSONArray
import org.json.JSONObject

internal class PacksAllSupportCallback(
    private val out: JSONObject,
    private val recognizer: SpeechRecognizer,
    private val done: (JSONArray) -> Unit,
    private val b: Bridge
) : RecognitionSupportCallback {
    override fun onSupportResult(sp: RecognitionSupport) {
        val inst = JSONArray()
        // When several tags share a two() key, the last one wins.
        sp.installedOnDeviceLanguages.forEach { b.sttTag[b.two(it)] = it }
        sp.installedOnDeviceLanguages.map { b.two(it) }.distinct().forEach { inst.put(it); b.sttOnDevice.add(it) }
        val sup = JSONArray()
        (sp.supportedOnDeviceLanguages + sp.installedOnDeviceLanguages + sp.pendingOnDeviceLanguages)
            .map { b.two(it) }.distinct().forEach { sup.put(it) }
        out.put("sup", sup)
        // The recognizer is destroyed before done runs. The error path does the same and passes an
        // empty array.
        recognizer.destroy()
        done(inst)
    }

    override fun onError(error: Int) { recognizer.destroy(); done(JSONArray()) }
}
