/*
 * Calls the WebViewClient and WebChromeClient that the launched activity installed on its WebView
 * directly, using hand-built requests. It checks which URLs stay in the WebView and which are sent
 * out by intent, the offline page on main-frame errors, serving of app assets, the scripts added
 * to chat pages, and how the bridge learns the current page. It also checks camera and microphone
 * grants, including the runtime permission prompt and its cancel path, and a file chooser that
 * answers each page callback exactly once.
 */
package com.ralrovex.acts2us

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Used both as a permission origin that is allowed and as the chat page that gets scripts
 * injected.
 */
private const val CHAT = "https://chat.studio.example/c/1"
private const val AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE
private const val VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE

/** Jobs 8 and 9: SermonWebViewClient and SermonChromeClient as the app's WebView calls them. */
@RunWith(RobolectricTestRunner::class)
class ClientsTest {
    private lateinit var activity: MainActivity
    private lateinit var web: WebView

    @Before
    fun open() {
        activity = StartExample.launch(Intent(Intent.ACTION_MAIN)).get()
        web = activity.jsWebView!!
    }

    /**
     * Only the URL and the main-frame flag vary between calls. The other fields are fixed.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    /**
     * Records grant or deny so the test can see the chrome client's answer. When neither is
     * called, the request is still pending.
     */
    private inner class Capture(private val from: String, vararg val wanted: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun ownHttpsHostsStayOthersGoOutFailuresShowTheOfflinePageChatPagesGetScripts() {
        val client = shadowOf(web).webViewClient
        // false means the WebView loads the URL itself. The app's https hosts stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request(CHAT)))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://main.studio.example/app/pair")))
        // The same host over plain http returns true and is sent out as a view intent carrying
        // that URL. Another https host is also handed off.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://chat.studio.example/c/1")))
        assertEquals(Uri.parse("http://chat.studio.example/c/1"), shadowOf(activity).nextStartedActivity.data)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://video.example/v")))

        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // An error on a subresource leaves the page alone. Only a main-frame error loads
        // offlineHtml through loadDataWithBaseURL.
        client.onReceivedError(web, request("https://chat.studio.example/a.png", mainFrame = false), error)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        client.onReceivedError(web, request(CHAT), error)
        assertEquals(MainActivity.offlineHtml(), shadowOf(web).lastLoadDataWithBaseURL.data)

        // URLs under the app-assets host are served from the app's assets. Other URLs get null, so
        // the WebView fetches them as usual.
        val served = client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/assets/church-qr.js"))
        assertNotNull(served.data)
        assertNull(client.shouldInterceptRequest(web, request(CHAT)))

        // Page records scripts instead of running them. The home page gets none, while the chat
        // page gets church-qr.js followed by a script that calls NativeTTS.speak.
        val home = Page(activity, "Home")
        client.onPageFinished(home, HOME)
        assertTrue(home.scripts.isEmpty())
        val chat = Page(activity, "Grace Church")
        client.onPageFinished(chat, CHAT)
        assertEquals(activity.assets.open("church-qr.js").reader().readText(), chat.scripts[0])
        assertTrue(chat.scripts[1].contains("window.NativeTTS.speak(text, lang)"))

        // The bridge was told of the chat page: the page's own calls stop there, and the church is kept.
        val bridge = shadowOf(web).getJavascriptInterface("SermonApp") as Bridge
        // The chat URL is outside the bridge's origins, so its JS methods return empty.
        assertEquals("", bridge.lastChurch())
        // Once the page starts on HOME the check passes again, and lastChurch returns the chat
        // page with its title.
        client.onPageStarted(web, HOME, null)
        assertEquals("{\"url\":\"https:\\/\\/chat.studio.example\\/c\\/1\",\"title\":\"Grace Church\"}", bridge.lastChurch())
    }

    @Test
    fun cameraAndMicAreGrantedAskedForOrDenied() {
        val chrome = shadowOf(web).webChromeClient
        val app = shadowOf(activity.application)
        // With both permissions held, audio and video are granted and the protected-media resource
        // is left out.
        app.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val held = Capture(CHAT, AUDIO, VIDEO, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        chrome.onPermissionRequest(held)
        assertArrayEquals(arrayOf(AUDIO, VIDEO), held.granted)
        // Requests from another origin, or for a resource other than audio and video, are denied.
        val elsewhere = Capture("https://video.example/", AUDIO)
        chrome.onPermissionRequest(elsewhere)
        assertTrue(elsewhere.denied)
        val other = Capture(CHAT, PermissionRequest.RESOURCE_MIDI_SYSEX)
        chrome.onPermissionRequest(other)
        assertTrue(other.denied)

        // With camera refused by the system, the request is held in pendingMicRequest and a camera
        // permission prompt opens.
        app.denyPermissions(Manifest.permission.CAMERA)
        val asked = Capture(CHAT, AUDIO, VIDEO)
        chrome.onPermissionRequest(asked)
        assertSame(asked, activity.pendingMicRequest)
        val prompt = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), prompt.requestedPermissions)
        // Cancelling clears the pending request, so the later result neither grants nor denies it.
        chrome.onPermissionRequestCanceled(asked)
        assertNull(activity.pendingMicRequest)
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, intArrayOf(-1))
        assertTrue(asked.granted == null && !asked.denied)

        // Answered: only what is held now is granted.
        val next = StartExample.launch(Intent(Intent.ACTION_MAIN)).get()
        val answered = Capture(CHAT, AUDIO, VIDEO)
        shadowOf(next.jsWebView).webChromeClient.onPermissionRequest(answered)
        next.onRequestPermissionsResult(shadowOf(next).lastRequestedPermission.requestCode,
            prompt.requestedPermissions, intArrayOf(-1))
        assertArrayEquals(arrayOf(AUDIO), answered.granted)
        assertNull(next.pendingMicRequest)
    }

    @Test
    fun theFileChooserPicksAnImageAndAnswersEachPageOnce() {
        val chrome = shadowOf(web).webChromeClient
        val answers = mutableListOf<String>()
        fun page(name: String) = ValueCallback<Array<Uri>> { answers += "$name:" + it?.joinToString() }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // Opening a second chooser while the first is open answers the first with null, so no page
        // callback is left hanging.
        assertTrue(chrome.onShowFileChooser(web, page("a"), params))
        assertTrue(chrome.onShowFileChooser(web, page("b"), params))
        assertEquals(listOf("a:null"), answers)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        // An OK result passes its data URI to the waiting callback. A cancelled one passes null.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://img/1")))
        assertTrue(chrome.onShowFileChooser(web, page("c"), params))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("a:null", "b:content://img/1", "c:null"), answers)

        // With a page from another host loaded, the chooser returns false and does not keep the
        // callback.
        web.loadUrl("https://video.example/")
        assertFalse(chrome.onShowFileChooser(web, page("d"), params))
    }
}
