/*
 * The page's SermonApp object: speech to text, offline speech packs, friend credentials, call
 * state and the last church page. Its JS methods act only while the current page URL starts with
 * one of origins, and every answer reaches the page through ev or cb on the UI thread. One
 * recognizer lives at a time; sttTag and sttOnDevice, filled by the support callbacks, pick the
 * on-device recognizer and its exact tag for languages with an installed pack.
 */
package com.ralrovex.acts2us

import android.content.Context
import android.content.Intent
import android.os.Build
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class Bridge(
    private val activity: MainActivity,
    private val web: WebView,
    private val origins: List<String>,
) {
    @Volatile private var pageUrl = ""
    // Recognizer of listen/stopListen, used on the UI thread only.
    private var rec: SpeechRecognizer? = null
    // 언어(두 글자) → 설치된 정확한 태그, 오프라인 팩이 설치된 언어.
    val sttTag: MutableMap<String, String> = ConcurrentHashMap()
    val sttOnDevice: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val prefs get() = activity.getSharedPreferences("acts2us", Context.MODE_PRIVATE)

    fun setPageUrl(url: String) { pageUrl = url }

    private fun allowed() = origins.any { pageUrl.startsWith(it) }

    private fun js(code: String) = activity.runOnUiThread { web.evaluateJavascript(code, null) }

    fun ev(id: String, type: String, value: String) = js(
        "window.__sermonEv && window.__sermonEv(${JSONObject.quote(id)}, ${JSONObject.quote(type)}, ${JSONObject.quote(value)})")

    fun cb(id: String, ok: Boolean, msg: String) = js(
        "window.__sermonCb && window.__sermonCb(${JSONObject.quote(id)}, $ok, ${JSONObject.quote(msg)})")

    // "en-GB" → "en"
    fun two(tag: String): String = tag.substringBefore('-').substringBefore('_').lowercase()

    fun recIntent(tag: String): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)

    private fun onDeviceReady() = Build.VERSION.SDK_INT >= 33 &&
        SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)

    @JavascriptInterface
    fun listen(id: String, lang: String) {
        if (!allowed()) return
        activity.runOnUiThread {
            rec?.destroy()
            val l = two(lang)
            val onDevice = l in sttOnDevice && onDeviceReady()
            val r = if (onDevice) SpeechRecognizer.createOnDeviceSpeechRecognizer(activity)
                    else SpeechRecognizer.createSpeechRecognizer(activity)
            rec = r
            r.setRecognitionListener(ListenRecognitionListener(this, id))
            r.startListening(recIntent(if (onDevice) sttTag[l] ?: lang else lang))
        }
    }

    @JavascriptInterface
    fun stopListen() {
        if (allowed()) activity.runOnUiThread { rec?.stopListening() }
    }

    /**
     * Runs check with a new on-device recognizer on the UI thread; the support callback destroys
     * it. Without on-device recognition, noDevice answers instead.
     */
    private fun support(noDevice: () -> Unit, check: (SpeechRecognizer) -> Unit) {
        if (!allowed()) return
        activity.runOnUiThread {
            if (onDeviceReady()) check(SpeechRecognizer.createOnDeviceSpeechRecognizer(activity))
            else noDevice()
        }
    }

    @JavascriptInterface
    fun sttStatus(id: String, lang: String) = support({ cb(id, true, "online") }) { r ->
        r.checkRecognitionSupport(recIntent(lang), activity.mainExecutor,
            SttStatusSupportCallback(this, two(lang), r) { cb(id, true, it) })
    }

    @JavascriptInterface
    fun sttInstall(id: String, lang: String) = support({ cb(id, false, "no on-device recognition") }) { r ->
        r.checkRecognitionSupport(recIntent(lang), activity.mainExecutor,
            SttInstallSupportCallback(this, id, r, two(lang), lang))
    }

    @JavascriptInterface
    fun sttPacks(id: String) = support({ cb(id, false, "no on-device recognition") }) { r ->
        val out = JSONObject()
        r.checkRecognitionSupport(recIntent(Locale.getDefault().toLanguageTag()), activity.mainExecutor,
            PacksAllSupportCallback(out, r, { inst -> cb(id, true, out.put("inst", inst).toString()) }, this))
    }

    // 친구 자격 증명 — FriendWorker·PushService가 읽는다.
    @JavascriptInterface
    fun setFriend(u: String, s: String) {
        if (!allowed()) return
        prefs.edit().putString("fr_u", u).putString("fr_s", s).apply()
        PushService.syncToken(activity)
    }

    @JavascriptInterface
    fun setFriendSeen(id: String) {
        if (!allowed()) return
        id.toLongOrNull()?.let { prefs.edit().putLong("fr_seen", it).apply() }
    }

    @JavascriptInterface
    fun setInCall(on: Boolean) {
        if (allowed()) MainActivity.inCall = on
    }

    // 마지막으로 본 교회(채팅) 페이지.
    fun noteChurch(url: String, title: String?) {
        if (!url.startsWith("https://chat.studio.example/") || title.isNullOrBlank()) return
        prefs.edit().putString("church_url", url).putString("church_title", title).apply()
    }

    @JavascriptInterface
    fun lastChurch(): String {
        if (!allowed()) return ""
        val url = prefs.getString("church_url", null) ?: return ""
        return JSONObject().put("url", url).put("title", prefs.getString("church_title", "")).toString()
    }

    fun close() {
        rec?.destroy()
        rec = null
    }
}
