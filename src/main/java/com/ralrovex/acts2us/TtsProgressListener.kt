/*
 * Passes end-of-speech from the TTS engine's own thread to the page's done hook on the UI thread.
 * Start events are ignored, and errors are only logged.
 */
package com.ralrovex.acts2us

import android.speech.tts.UtteranceProgressListener
import android.util.Log

/** 발화 끝 신호 → 페이지 __ariariTtsDone() (UI 스레드에서 호출). */
class TtsProgressListener(private val activity: MainActivity) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {}
    override fun onDone(utteranceId: String?) {
        activity.runOnUiThread {
            activity.jsWebView?.evaluateJavascript(
                "window.__ariariTtsDone && window.__ariariTtsDone();", null)
        }
    }
    @Deprecated("deprecated in API 21")
    override fun onError(utteranceId: String?) {
        Log.e("Acts2UsTTS", "발화 오류: $utteranceId")
    }
}
