/*
 * Private file-level constants for MainActivity, including the acts2us preferences file name that
 * FriendWorker and PushService also open, plus keys and bounds for stored rate and volume values.
 */
package com.ralrovex.acts2us

private const val APP_ORIGIN = "https://web.example"
private const val HOME_URL = "https://appassets.androidplatform.net/assets/a2u/index.html"
private const val KEY_TTS_RATE = "tts_rate"
private const val KEY_TTS_VOLUME = "tts_volume"
private const val LOCAL_ORIGIN = "https://appassets.androidplatform.net"
private const val PREFS = "acts2us"
/**
 * Rate values are meant to stay within RATE_MIN..RATE_MAX.
 */
private const val RATE_BASE = 0.9f
private const val RATE_MAX = 2.5f
private const val RATE_MIN = 0.5f
private const val SERMON_ORIGIN = "https://api.example"
private const val TAG = "Acts2UsTTS"
private const val VOLUME_MIN = 0.1f
private const val VOLUME_STEP = 0.1f
