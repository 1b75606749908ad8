/*
 * Tests MainActivity through full launches. These cover the start page and its three JS
 * interfaces, how launch and later intents become a start hash or a call to a page hook, back
 * handling with the two-press exit, volume keys stepping the speech volume unless in a call, the
 * NativeTTS interface, scan errors and lifecycle cleanup. The top-level helpers here (HOME, view,
 * web, Page, lastJs) are shared with the other test files.
 */
package com.ralrovex.acts2us

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

/**
 * Each launch loads this page, with any start hash appended after it.
 */
const val HOME = "https://appassets.androidplatform.net/assets/a2u/index.html"

fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

fun MainActivity.web() = shadowOf(jsWebView)

/** A page's WebView that keeps every script evaluated on it. */
class Page(context: Context, private val pageTitle: String = "") : WebView(context) {
    val scripts = mutableListOf<String>()
    override fun getTitle() = pageTitle
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) { scripts += script }
}

/** The JavaScript the app evaluated last, once the main looper has run. */
fun MainActivity.lastJs(): String? {
    // Idles the main looper first, so scripts the activity posted have been evaluated.
    shadowOf(Looper.getMainLooper()).idle()
    return web().lastEvaluatedJavascript
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("acts2us", Context.MODE_PRIVATE)

    /**
     * inCall is static and would otherwise leak from one test into the next.
     */
    @After
    fun notInCall() { MainActivity.inCall = false }

    private fun share(text: String) = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text)

    /**
     * Leaves only the hash the launch appended to HOME, or "" when there was none.
     */
    private fun startHash(intent: Intent) =
        StartExample.launch(intent).get().web().lastLoadedUrl.removePrefix(HOME)

    private fun MainActivity.tts() = web().getJavascriptInterface("NativeTTS") as MainActivity.TtsInterface

    /** The device's engine answers the init listener; TTS is ready from then on. */
    private fun engineReady(): TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance().also {
        shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    @Test
    fun openingTheAppRestoresSpeechSettingsAndLoadsTheStartPage() {
        // The stored rate of 9 is read back clamped to 2.5, and the volume of 0.5 is kept.
        context.getSharedPreferences("acts2us", Context.MODE_PRIVATE).edit()
            .putFloat("tts_volume", 0.5f).putFloat("tts_rate", 9f).apply()
        val audio = context.getSystemService(AudioManager::class.java)
        // A low music volume is raised at launch to (max * 0.7).toInt(); with a maximum of 15,
        // that is 10.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)

        val activity = StartExample.launch(Intent(Intent.ACTION_MAIN)).get()
        val web = shadowOf(activity.jsWebView)
        assertEquals(HOME, web.lastLoadedUrl)
        val tts = web.getJavascriptInterface("NativeTTS") as MainActivity.TtsInterface
        assertTrue(web.getJavascriptInterface("NativeScan") is MainActivity.ScanInterface)
        assertTrue(web.getJavascriptInterface("SermonApp") is Bridge)
        assertEquals(0.5f, tts.getVolume())
        assertEquals(2.5f, tts.getRate())
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        assertEquals((max * 0.7f).toInt(), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(shadowOf(engineReady()).utteranceProgressListener is TtsProgressListener)
    }

    @Test
    fun linksAndSharesAtLaunchBecomeTheStartHash() {
        // A shared URL is cut out of the text and percent-encoded. Text with no URL is cut to its
        // first 300 characters.
        assertEquals("#yt=https%3A%2F%2Fv.example%2Fa%3Fb%3D1", startHash(share("look https://v.example/a?b=1 now")))
        assertEquals("#yt=" + "x".repeat(300), startHash(share("x".repeat(400))))
        // Friend and pair codes lose their hyphens and are upper-cased. The fr and frc codes keep
        // their case, and frc is accepted from any host.
        assertEquals("#f=XY9Z1Q", startHash(view("https://main.studio.example/f/xy9z1q")))
        assertEquals("#f=AB12CD", startHash(view("https://main.studio.example/app/pair#f=ab-12cd")))
        assertEquals("#talk-open-friends", startHash(view("https://main.studio.example/app/pair#friends")))
        assertEquals("#fr=Ab12", startHash(view("https://main.studio.example/app/pair#fr=Ab12")))
        assertEquals("#frc=Ab12cd", startHash(view("https://other.example/x#frc=Ab-12cd")))
        // A code that is too short, a pairmsg link at launch, or a pair path on another host gives
        // no hash.
        assertEquals("", startHash(view("https://main.studio.example/app/pair#fr=Ab1")))
        assertEquals("", startHash(view("https://main.studio.example/pair/ab12cd#pairmsg")))
        assertEquals("#pair=AB12CD", startHash(view("https://main.studio.example/pair/ab-12cd")))
        assertEquals("#pair=AB12CD", startHash(view("https://main.studio.example/app/pair#ab12cd99")))
        assertEquals("", startHash(view("https://other.example/pair/ab12cd")))
        assertEquals("", startHash(view("https://main.studio.example/pair/ab12")))
    }

    @Test
    fun linksAndSharesWhileOpenCallThePageHooks() {
        val controller = StartExample.launch(Intent(Intent.ACTION_MAIN))
        fun hook(intent: Intent): String? { controller.newIntent(intent); return controller.get().lastJs() }
        // While the activity is open, the same links call page hooks instead. The shared URL ends
        // at the first space.
        assertEquals("window.__a2uYt && window.__a2uYt(\"https:\\/\\/v.example\\/a\")", hook(share("https://v.example/a b")))
        assertEquals("window.__a2uOpenFriend && window.__a2uOpenFriend(\"Ab12\", true)",
            hook(view("https://main.studio.example/app/pair#frc=Ab12")))
        assertEquals("window.__a2uPairMsg && window.__a2uPairMsg()", hook(view("https://main.studio.example/pair/ab12cd#pairmsg")))
        assertEquals("window.__a2uFriend && window.__a2uFriend(\"XY9Z1Q\")", hook(view("https://main.studio.example/f/xy9z1q")))
        assertEquals("window.__a2uFriendsOpen && window.__a2uFriendsOpen()", hook(view("https://main.studio.example/app/pair#friends")))
        assertEquals("window.__a2uPair && window.__a2uPair(\"AB12CD\")", hook(view("https://main.studio.example/pair/ab12cd")))
    }

    @Test
    fun backGoesBackInThePageElseASecondPressWithinTwoSecondsExits() {
        val activity = StartExample.launch(Intent(Intent.ACTION_MAIN)).get()
        // Moves the clock well past the two-second window before the first press.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        activity.web().setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.web().goBackInvocations)
        // With no page history, the first press only shows a toast. After 2.5 s the next press
        // counts as a first press again, and a press 1.5 s later finishes the activity.
        activity.web().setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500))
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun volumeKeysStepTheSpeechVolumeAndSaveItButGoToTheSystemDuringACall() {
        // Volume steps by 0.1 and is saved. The toast shows the level as a ten-cell bar and a
        // percentage.
        prefs.edit().putFloat("tts_volume", 0.2f).apply()
        val activity = StartExample.launch(Intent(Intent.ACTION_MAIN)).get()
        fun press(key: Int) = activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(0.1f, activity.tts().getVolume(), 0.001f)
        assertEquals(0.1f, prefs.getFloat("tts_volume", 0f), 0.001f)
        assertEquals("🔊 █░░░░░░░░░  10%", ShadowToast.getTextOfLatestToast())
        val toasts = ShadowToast.shownToastCount()
        // Already at the 0.1 floor, a second step changes nothing and shows no toast, but the key
        // is still consumed.
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)))

        // During a call both key events return false, leaving them to the system, and the speech
        // volume stays as it was.
        MainActivity.inCall = true
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP))
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(0.1f, activity.tts().getVolume(), 0.001f)
    }

    @Test
    fun readAloudSpeaksWithTheLanguageVolumeAndRateAndTellsThePage() {
        val activity = StartExample.launch(Intent(Intent.ACTION_MAIN)).get()
        val tts = activity.tts()
        // Before init the text is dropped and hasVoice reports true. Once the engine is ready, a
        // missing voice reports false.
        tts.speak("early", "en")
        assertTrue(tts.hasVoice("ko"))
        val engine = shadowOf(engineReady())
        assertNull(engine.lastSpokenText)
        assertFalse(tts.hasVoice("ko"))

        // Within the grace time after init a missing voice is still tried.
        tts.speak("soon", "ko")
        assertEquals("soon", engine.lastSpokenText)
        // After the grace time, a missing voice is not spoken. The page is told no voice exists
        // for the tag and then that speech is done.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        val page = Page(activity)
        activity.jsWebView = page
        tts.speak("later", "ko-KR")
        assertEquals("soon", engine.lastSpokenText)
        assertEquals(listOf("window.__ariariNoVoice && window.__ariariNoVoice('ko-KR');",
            "window.__ariariTtsDone && window.__ariariTtsDone();"), page.scripts)

        // A zh-HK voice makes hasVoice true for "yue".
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("zh-HK"))
        assertTrue(tts.hasVoice("yue"))
        // Both values are clamped (0.01 up to 0.1, 9 down to 2.5) before being saved.
        tts.setVolume(0.01f)
        tts.setRate(9f)
        assertEquals(0.1f, prefs.getFloat("tts_volume", 0f))
        assertEquals(2.5f, prefs.getFloat("tts_rate", 0f))
        // speakRate changes the rate the interface reports but not the saved rate.
        tts.speakRate("你好", "zh-HK", 0.2f)
        assertEquals("你好", engine.lastSpokenText)
        assertEquals(Locale.forLanguageTag("zh-HK"), engine.currentLanguage)
        val params = ShadowTextToSpeech.getLastParams()!!
        assertEquals(0.1f, params.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
        // onDone with this utterance id is what makes the page's done hook run.
        assertEquals("acts2us_tts", params.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID))
        assertEquals(0.5f, tts.getRate())
        assertEquals(2.5f, prefs.getFloat("tts_rate", 0f))
        tts.stop()
        assertTrue(engine.isStopped)

        // Only one more script is added, for three in total.
        engine.utteranceProgressListener.onDone("acts2us_tts")
        assertEquals("window.__ariariTtsDone && window.__ariariTtsDone();", page.scripts.last())
        assertEquals(3, page.scripts.size)
        // Each opens its own system screen through an intent.
        tts.installVoice()
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).nextStartedActivity.action)
        tts.openTtsSettings()
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun scanErrorsReachThePageWithoutGooglePlayServices() {
        val activity = StartExample.launch(Intent(Intent.ACTION_MAIN)).get()
        val scan = activity.web().getJavascriptInterface("NativeScan") as MainActivity.ScanInterface
        scan.scan()
        // The scan answers off the main thread. This waits up to about 5 s for an error result
        // with an empty first argument.
        repeat(50) {
            if (activity.lastJs()?.startsWith("window.__arScanResult && window.__arScanResult('', \"") == true) return
            Thread.sleep(100)
        }
        error("no scan result reached the page: " + activity.lastJs())
    }

    @Test
    fun inFrontNotificationsAreClearedBehindSpeechStopsAndTheEndReleasesEngines() {
        // Granted so that FriendWorker.post can show a notification, which the launch then clears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        FriendWorker.post(context, 1, "Ben", "Hi", HOME)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertEquals(1, notifications.size())
        val controller = StartExample.launch(Intent(Intent.ACTION_MAIN))
        assertEquals(0, notifications.size())
        assertTrue(MainActivity.fg)

        val engine = shadowOf(engineReady())
        // Pausing clears fg and stops speech. Stopping calls the page's background hook.
        controller.pause()
        assertFalse(MainActivity.fg)
        assertTrue(engine.isStopped)
        controller.stop()
        assertEquals("window.__a2uBg && window.__a2uBg()", controller.get().lastJs())

        val bridge = controller.get().web().getJavascriptInterface("SermonApp") as Bridge
        // Destroying the activity shuts the TTS engine down and destroys the recognizer that
        // listen created.
        bridge.listen("L", "en")
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        controller.destroy()
        assertTrue(engine.isShutdown)
        assertTrue(shadowOf(recognizer).isDestroyed)
    }
}
