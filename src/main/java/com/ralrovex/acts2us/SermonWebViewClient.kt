/*
 * Decides which navigations stay inside the app's WebView, serves bundled assets, replaces failed
 * main-frame loads with the offline page, and keeps the shared Bridge told of the current URL and
 * title. After a page from the chat host finishes loading, it injects a bundled script and
 * redirects the page's speech functions to the native TTS interface.
 */
package com.ralrovex.acts2us

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

/** 앱 WebView의 라우팅·로컬 자산 서빙·페이지 주입을 맡는 WebViewClient. */
class SermonWebViewClient(
    private val activity: MainActivity,
    private val assetLoader: WebViewAssetLoader,
    private val bridge: Bridge,
) : WebViewClient() {
    // 앱 자산·자체 사이트만 WebView 안에서 열고, 그 밖의 링크는 외부 앱으로 넘긴다.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Only https on the three listed hosts stays in the WebView. http on those hosts and every
        // other URL go to an external app, a missing handler is ignored, and returning true stops
        // the WebView from loading it.
        val ok = isHttpsHost(request.url,
                 "appassets.androidplatform.net", "main.studio.example", "chat.studio.example")
        if (!ok) {
            try { activity.startActivity(Intent(Intent.ACTION_VIEW, request.url)) } catch (_: Exception) {}
            return true
        }
        return false
    }

    // 오프라인/네트워크 오류 — 메인 프레임 실패일 때만 로컬 안내 화면으로 대체.
    // (이미지·스타일 등 하위 자원 실패는 무시한다.)
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame) return
        view.loadDataWithBaseURL(null, MainActivity.offlineHtml(), "text/html", "UTF-8", null)
    }

    // 로컬 자산 서빙은 인터셉터가 처리(없으면 null → 기본 동작)
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(request.url)

    // 현재 페이지 URL을 Bridge에 알린다.
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        bridge.setPageUrl(url)
    }

    // 새 문서 없이 URL이 바뀌는 경우(SPA 라우팅)도 Bridge에 알린다.
    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        bridge.setPageUrl(url)
        bridge.noteChurch(url, view.title)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        bridge.setPageUrl(url)
        bridge.noteChurch(url, view.title)
        // Runs only for https pages on the chat host: the bundled script is injected, then
        // window.speak and window.replayBubble are replaced with wrappers that call NativeTTS. The
        // speak wrapper first cancels browser speech so the two voices never overlap, and nothing
        // is replaced when NativeTTS is absent.
        if (!isHttpsHost(Uri.parse(url), "chat.studio.example")) return
        try {
            // The script is read from assets again on every finished load.
            val js = activity.assets.open("church-qr.js").bufferedReader(Charsets.UTF_8).use { it.readText() }
            view.evaluateJavascript(js, null)
        } catch (e: Exception) { Log.e("Acts2UsTTS", "church-qr.js 넣기 실패", e) }

        // 페이지의 speak/replayBubble을 네이티브 TTS로 돌린다.
        view.evaluateJavascript("""(function() {
    if (typeof window.NativeTTS !== 'undefined') {
        window.speak = function(text, lang) {
            try {
                window.speechSynthesis && window.speechSynthesis.cancel();
                window.NativeTTS.speak(text, lang);
            } catch(e) {}
        };
        window.replayBubble = function(text, ttsLang) {
            window.NativeTTS.speak(text, ttsLang);
        };
        window.AriAriNative = true;
    }
})();""", null)
    }

    /**
     * The host is compared in lowercase, and a URI without a host never matches.
     */
    private fun isHttpsHost(uri: Uri, vararg hosts: String): Boolean {
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) && host in hosts
    }
}
