/*
 * Drives Bridge inside a launched MainActivity, taking the SermonApp object the activity
 * registered on its WebView. ShadowSpeechRecognizer's trigger methods play the recognizer and
 * support callbacks, and every check reads the last evaluated script after idling the main looper,
 * so the ev and cb calls that Bridge posts have already run. The tests cover recognizer events,
 * offline pack status, install and listing, the path without on-device recognition, and the origin
 * check. Before setPageUrl is called, the JS methods act; after it is pointed at a URL outside
 * origins, they do nothing.
 */
package com.ralrovex.acts2us

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowWebView

/** Jobs 10 and 11: the page's SermonApp object, its recognizer events and offline speech packs. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var web: ShadowWebView
    private lateinit var app: Bridge

    @Before
    fun open() {
        activity = StartExample.launch(Intent(Intent.ACTION_MAIN)).get()
        web = shadowOf(activity.jsWebView)
        app = web.getJavascriptInterface("SermonApp") as Bridge
    }

    /**
     * Idles the main looper first, because support callbacks run on the main executor and ev and
     * cb go through runOnUiThread. Without this, the read could return the previous script.
     */
    private fun lastJs(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return web.lastEvaluatedJavascript
    }

    /**
     * A one-item Bundle in the form SpeechRecognizer gives to onResults and onPartialResults.
     */
    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    /**
     * Each listen or support call creates a new recognizer, so this has to be read right after the
     * call it belongs to.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * Both lists default to empty, so a test names only the on-device tags it needs.
     */
    private fun support(installed: List<String> = listOf(), supported: List<String> = listOf()) =
        RecognitionSupport.Builder().setInstalledOnDeviceLanguages(installed)
            .setSupportedOnDeviceLanguages(supported).build()

    @Test
    fun listenSendsRecognizerEventsToThePage() {
        // No pack is recorded for "en" in sttOnDevice, so the plain recognizer is used and the
        // requested tag is passed unchanged.
        app.listen("L1", "en-US")
        val rec = recognizer()
        assertEquals("en-US", rec.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertTrue(rec.lastRecognizerIntent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false))
        rec.triggerOnReadyForSpeech(Bundle())
        assertEquals("window.__sermonEv && window.__sermonEv(\"L1\", \"ready\", \"\")", lastJs())
        rec.triggerOnRmsChanged(4f)
        // The page gets the listener's level as text ("0.5"), not the raw 4.
        assertEquals("window.__sermonEv && window.__sermonEv(\"L1\", \"rms\", \"0.5\")", lastJs())
        rec.triggerOnPartialResults(results("hel"))
        assertEquals("window.__sermonEv && window.__sermonEv(\"L1\", \"partial\", \"hel\")", lastJs())
        rec.triggerOnResults(results("hello \"you\""))
        // JSONObject.quote escapes the inner quotes, so the evaluated call stays valid JavaScript.
        assertEquals("window.__sermonEv && window.__sermonEv(\"L1\", \"final\", \"hello \\\"you\\\"\")", lastJs())
        rec.triggerOnEndOfSpeech()
        assertTrue(lastJs().contains("\"end\""))
        rec.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // ERROR_NO_MATCH reaches the page as "e7".
        assertTrue(lastJs().endsWith("\"error\", \"e7\")"))

        // stopListen only stops the recognizer. The next listen destroys it before creating a new
        // one.
        app.stopListen()
        app.listen("L2", "en-US")
        assertTrue(rec.isDestroyed)
    }

    @Test
    fun offlinePackStatusInstallAndListReachThePage() {
        // With on-device recognition available, support() creates an on-device recognizer and asks
        // checkRecognitionSupport, instead of answering "online" at once.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        app.sttStatus("s", "en-US")
        // The request is "en-US" and only "en-GB" is installed. The match is by two-letter
        // language, so the answer is "yes", and the en → en-GB entry is recorded for listen.
        recognizer().triggerSupportResult(support(installed = listOf("en-GB")))
        assertEquals("window.__sermonCb && window.__sermonCb(\"s\", true, \"yes\")", lastJs())
        app.sttStatus("s2", "fr")
        // "fr" is only supported, not installed, so the status is "need".
        recognizer().triggerSupportResult(support(supported = listOf("fr-FR")))
        assertTrue(lastJs().endsWith("true, \"need\")"))

        // The installed pack is then used for listening, with its exact tag.
        app.listen("L", "en-US")
        // Because "en" is now in sttOnDevice, listen uses the on-device recognizer with the exact
        // installed tag rather than the requested "en-US".
        assertEquals("en-GB", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        app.sttInstall("i", "fr")
        val rec = recognizer()
        // A supported language answers with its exact tag and triggers a model download for that
        // tag.
        rec.triggerSupportResult(support(supported = listOf("fr-FR")))
        assertEquals("window.__sermonCb && window.__sermonCb(\"i\", true, \"fr-FR\")", lastJs())
        assertEquals("fr-FR", rec.latestModelDownloadIntent?.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // "ja" has no supported on-device tag, so the install fails with a message instead of a
        // download.
        app.sttInstall("i2", "ja")
        recognizer().triggerSupportResult(support(supported = listOf("fr-FR")))
        assertTrue(lastJs().contains("\"i2\", false, \"no offline speech pack"))

        // The support check runs with the device's default locale tag. The answer lists two-letter
        // languages: sup holds installed plus supported ones (de and en here), and inst holds en
        // once, though two en tags are installed.
        app.sttPacks("p")
        recognizer().triggerSupportResult(support(installed = listOf("en-GB", "en-US"), supported = listOf("de-DE")))
        assertEquals("window.__sermonCb && window.__sermonCb(\"p\", true, " +
            "\"{\\\"sup\\\":[\\\"de\\\",\\\"en\\\"],\\\"inst\\\":[\\\"en\\\"]}\")", lastJs())
    }

    @Test
    fun withoutOnDeviceRecognitionStatusIsOnlineAndInstallFails() {
        // Without on-device recognition, no recognizer is created and noDevice answers at once:
        // status succeeds as "online", while install and packs fail.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        app.sttStatus("s", "en")
        assertTrue(lastJs().endsWith("(\"s\", true, \"online\")"))
        app.sttInstall("i", "en")
        assertTrue(lastJs().contains("(\"i\", false, "))
        app.sttPacks("p")
        assertTrue(lastJs().contains("(\"p\", false, "))
    }

    @Test
    fun onlyPagesOfTheGivenOriginsReachTheBridge() {
        val prefs = activity.getSharedPreferences("acts2us", Context.MODE_PRIVATE)
        // noteChurch is not a JS method, so no origin check applies. Only chat-host URLs with a
        // non-blank title are kept, so the other host and the " " title leave the first entry in
        // place.
        app.noteChurch("https://chat.studio.example/c/1", "Grace")
        app.noteChurch("https://other.example/c/2", "Other")
        app.noteChurch("https://chat.studio.example/c/3", " ")
        // JSONObject escapes each slash as \/ in the stored URL.
        assertEquals("{\"url\":\"https:\\/\\/chat.studio.example\\/c\\/1\",\"title\":\"Grace\"}", app.lastChurch())
        app.setFriend("u1", "k1")
        app.setFriendSeen("42")
        app.setInCall(true)
        assertEquals("u1", prefs.getString("fr_u", null))
        assertEquals(42L, prefs.getLong("fr_seen", 0))
        assertTrue(MainActivity.inCall)
        // inCall is static, so it is reset here to keep it out of later tests.
        MainActivity.inCall = false

        // From here the page URL fails allowed(). lastChurch returns "", listen creates no
        // recognizer, and setFriend and setInCall change nothing.
        app.setPageUrl("https://chat.studio.example/c/1")
        assertEquals("", app.lastChurch())
        app.listen("L", "en")
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        app.setFriend("u2", "k2")
        app.setInCall(true)
        assertEquals("u1", prefs.getString("fr_u", null))
        assertEquals(false, MainActivity.inCall)
    }
}
