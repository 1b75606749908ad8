package com.ralrovex.acts2us

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

private const val HOME = "https://appassets.androidplatform.net/assets/a2u/index.html"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun openingTheAppRestoresSpeechSettingsAndLoadsTheStartPage() {
        context.getSharedPreferences("acts2us", Context.MODE_PRIVATE).edit()
            .putFloat("tts_volume", 0.5f).putFloat("tts_rate", 9f).apply()
        val audio = context.getSystemService(AudioManager::class.java)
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
        // The device's engine answers the init listener; TTS is ready from then on.
        val engine: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(shadowOf(engine).utteranceProgressListener is TtsProgressListener)
    }
}
