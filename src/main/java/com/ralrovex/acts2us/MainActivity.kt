/*
 * Hosts one full-screen WebView and gives its pages device services: text-to-speech, code
 * scanning, image picking, and camera or microphone capture. onCreate restores the saved TTS
 * volume and rate, prepares audio and the window, starts the TTS engine asynchronously, then
 * builds the WebView. The WebView's clients and the Bridge call back into this activity through
 * jsWebView, fileCb, pendingMicRequest and the launchers. Links and shares become a start hash on
 * first launch, and guarded JS calls on later intents. Volume keys change an app-only TTS volume,
 * and ttsReady gates every engine call until init succeeds.
 */
package com.ralrovex.acts2us

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewAssetLoader
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.json.JSONObject
import java.util.Locale
import kotlin.math.roundToInt

/*
 * Private file-level constants for MainActivity, including the acts2us preferences file name that
 * FriendWorker and PushService also open, plus keys and bounds for stored rate and volume values.
 */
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

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before the WebView exists, but usable only after the init callback sets
     * ttsReady, so every engine call below checks that flag or isInitialized first.
     */
    private lateinit var tts: TextToSpeech
    private var ttsReady = false
    private var ttsReadyAt = 0L  // onInit 완료 시각 — 음성 미조회를 잘못 판정하지 않기 위한 유예용
    /**
     * The engine always receives this value times 0.9, so 1.0 speaks at 0.9 and 2.5 at 2.25.
     */
    private var ttsRate = 1.0f   // 말하기 속도 0.5~2.5(기본 1.0, prefs 저장)
    // SermonApp 브릿지(onDestroy에서 닫는다).
    private var bridge: Bridge? = null
    private lateinit var audioManager: AudioManager
    private var ttsVolume = 1.0f   // 앱 TTS 음량 0.1~1.0 — 볼륨 키로 조절·prefs 저장
    /**
     * Kept so that a new gauge toast cancels the previous one instead of queueing behind it.
     */
    private var volumeToast: Toast? = null

    // JS 호출(evaluateJavascript)용 WebView 참조.
    internal var jsWebView: WebView? = null

    // 웹 파일 선택(<input type=file>) 콜백.
    internal var fileCb: ValueCallback<Array<Uri>>? = null

    // 런타임 권한 응답을 기다리는 WebView 마이크/카메라 요청.
    internal var pendingMicRequest: PermissionRequest? = null

    // 뒤로가기 두 번 종료 판정(2초 창). 0 = 아직 안 누름.
    private var lastBackPressedAt = 0L

    // fg: 앱 포그라운드 여부.
    // inCall: 통화 중이면 볼륨 키를 시스템 기본 동작에 맡긴다.
    companion object {
        @Volatile var fg = false
        /**
         * In this file it is only read, by the two volume-key handlers.
         */
        @Volatile var inCall = false

        /**
         * Chooses the language of the native UI text from the device default locale: Korean gets
         * Korean, and every other language gets English.
         */
        private fun isKo(): Boolean = Locale.getDefault().language == "ko"

        // 메인 프레임 로드 실패 시 보여줄 오프라인 안내 화면.
        internal fun offlineHtml(): String {
            // The locale is read on every call, so the offline page follows a language change
            // without a restart.
            val ko = isKo()
            return """
            <!DOCTYPE html>
            <html><head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1,viewport-fit=cover">
            <style>
              html,body{height:100%;margin:0}
              body{background:#101a2e;color:#eee;display:flex;align-items:center;
                   justify-content:center;font-family:system-ui,sans-serif;
                   text-align:center;padding:24px;box-sizing:border-box}
              h1{font-size:20px;margin:0 0 12px;font-weight:600}
              p{font-size:15px;line-height:1.6;color:#aab;margin:0 0 28px}
              button{background:#ff7a3d;color:#fff;border:0;border-radius:12px;
                     padding:14px 32px;font-size:16px;font-weight:600}
            </style></head><body><div>
              <h1>${if (ko) "연결할 수 없습니다" else "Can’t connect"}</h1>
              <p>${if (ko) "인터넷 연결을 확인해 주세요.<br>마주 보고 대화는 인터넷 없이도 쓸 수 있어요."
                          else "Please check your internet connection.<br>Face-to-face talk still works offline."}</p>
              <button onclick="location.href='$HOME_URL'">${if (ko) "처음 화면으로" else "Back to home"}</button>
            </div></body></html>
            """.trimIndent()
        }
    }

    /**
     * Lazy, so the prefs file opens on first use, which is onCreate's restore. The same tts_volume
     * and tts_rate keys are written by the key handler and the JS setters.
     */
    private val prefs by lazy { getSharedPreferences(PREFS, Context.MODE_PRIVATE) }

    /**
     * Single-permission variant: it takes and clears the pending WebView request, then grants all
     * of its requested resources or denies them all.
     */
    private val micPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val req = pendingMicRequest
            pendingMicRequest = null
            if (req == null) return@registerForActivityResult
            if (granted) req.grant(req.resources) else req.deny()
        }

    /**
     * Launched by the chrome client's file chooser. A cancelled pick gives a null URI, which is
     * passed on as null so the page's chooser still completes. fileCb is then cleared so each
     * callback is answered once.
     */
    internal val pickImage: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            fileCb?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
            fileCb = null
        }

    // 권한 응답 뒤 실제로 허용된 자원만 WebView 요청에 부여한다.
    internal val avPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            val req = pendingMicRequest
            // Cleared before answering, so a later cancel or a repeated result finds nothing and
            // cannot answer the same request twice.
            pendingMicRequest = null
            if (req == null) return@registerForActivityResult
            // The result map is ignored and current permissions are re-checked instead. For
            // example, if the mic was allowed and the camera refused, only audio capture is
            // granted; if neither was allowed, the request is denied.
            val granted = req.resources.filter {
                (it == PermissionRequest.RESOURCE_AUDIO_CAPTURE &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) ||
                (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED)
            }
            if (granted.isNotEmpty()) req.grant(granted.toTypedArray()) else req.deny()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 푸시 토큰 동기화.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        PushService.syncToken(this)
        FriendWorker.schedule(this)

        // 저장된 TTS 음량·속도 복원.
        ttsVolume = prefs.getFloat(KEY_TTS_VOLUME, 1.0f).coerceIn(VOLUME_MIN, 1.0f)
        // Both stored values are clamped again on read, so an out-of-range pref never reaches the
        // engine.
        ttsRate = prefs.getFloat(KEY_TTS_RATE, 1.0f).coerceIn(RATE_MIN, RATE_MAX)
        // 미디어 음량이 최대의 30% 밑이면 70%(최소 1)로 올려 바로 들리게 한다.
        val maxMusic = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Example: a max of 15 gives a threshold of 4.5, so volume 4 is raised to 10 (10.5
        // truncated). With a max of 1, 0.7 truncates to 0 and coerceAtLeast lifts it to 1.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < (maxMusic * 0.3f)) {
            val target = (maxMusic * 0.7f).toInt().coerceAtLeast(1)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
        }
        // 물리 볼륨 키가 미디어 음량을 조절하게 한다.
        volumeControlStream = AudioManager.STREAM_MUSIC

        // Edge-to-edge + 전면 몰입, 화면 켜짐 유지.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // Bars stay hidden and show only briefly after a swipe in from the edge.
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Android TTS 초기화
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // Runs asynchronously after construction. Until this point, speak and stop return
                // early, voiceAvailable reports false and hasVoice reports true.
                ttsReady = true
                // Starts the 2.5 s grace window that speak waits out before it reports a missing
                // voice.
                ttsReadyAt = SystemClock.elapsedRealtime()
                // 저장된 속도 적용(0.9배 기준에 사용자 배율을 곱함) + 미디어 경로.
                tts.setSpeechRate(ttsRate * RATE_BASE)
                // Speech plays with media usage, the same stream that onCreate raised and
                // volumeControlStream points at.
                tts.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                Log.i(TAG, "TTS 준비 완료 · 엔진=" + tts.defaultEngine + " · 앱음량=" + ttsVolume)
                // 발화 끝 신호를 웹에 전달.
                tts.setOnUtteranceProgressListener(TtsProgressListener(this))
            } else {
                // On failure ttsReady stays false, so every later speak is skipped silently for
                // the life of the activity.
                Log.e(TAG, "TTS 초기화 실패 · status=$status")
            }
        }

        setContent {
            // Holds the WebView for BackHandler; remember keeps the same holder across
            // recompositions.
            val webViewState = remember { mutableStateOf<WebView?>(null) }
            // WebView 이력이 있으면 뒤로, 없으면 2초 안에 두 번 눌러 종료.
            BackHandler {
                val wv = webViewState.value
                if (wv != null && wv.canGoBack()) {
                    wv.goBack()
                } else {
                    val now = SystemClock.elapsedRealtime()
                    // Example: presses at 10000 ms and 11500 ms exit, while a second press at
                    // 12500 ms restarts the window and shows the toast again. With the initial 0
                    // the difference equals the uptime, so the first press normally only shows the
                    // toast.
                    if (now - lastBackPressedAt < 2000) {
                        finish()
                    } else {
                        lastBackPressedAt = now
                        Toast.makeText(
                            this@MainActivity,
                            if (isKo()) "한 번 더 누르면 종료됩니다" else "Press back again to exit",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            // A new instance is made on each composition, but the factory uses only the one
            // present when the WebView is first built.
            Acts2UsWebView(
                ttsInterface = TtsInterface(),
                onWebViewCreated = { wv ->
                    webViewState.value = wv
                    this.jsWebView = wv
                }
            )
        }
    }

    // 볼륨 키: 평소에는 앱 TTS 음량을 0.1 단위로 조절하고 키를 삼킨다.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // 통화 중에는 볼륨 키를 시스템 기본 동작에 맡긴다.
        if (inCall && (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Passing the key to the superclass lets the system change the call volume as usual.
            return super.onKeyDown(keyCode, event)
        }
        // Outside calls both volume keys are consumed, so they never change a system stream
        // volume, only ttsVolume.
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                adjustTtsVolume(+VOLUME_STEP)
                true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                adjustTtsVolume(-VOLUME_STEP)
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    // 볼륨 키의 ACTION_UP도 삼킨다(통화 중 제외).
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // During a call the key-up also goes to the superclass, matching onKeyDown.
                if (inCall) super.onKeyUp(keyCode, event) else true
            }
            else -> super.onKeyUp(keyCode, event)
        }

    /**
     * The result is clamped to 0.1..1.0, and the method returns early when the clamp leaves it
     * unchanged. So pressing up at 1.0 saves nothing, shows no toast and leaves current speech
     * playing.
     */
    private fun adjustTtsVolume(delta: Float) {
        val prev = ttsVolume
        ttsVolume = (ttsVolume + delta).coerceIn(VOLUME_MIN, 1.0f)
        if (ttsVolume == prev) return
        prefs.edit().putFloat(KEY_TTS_VOLUME, ttsVolume).apply()
        Log.i(TAG, "앱 음량 변경 → $ttsVolume")
        // 10칸 게이지 토스트(이전 토스트는 취소하고 덮어씀).
        val steps = (ttsVolume * 10f).roundToInt()
        val bar = "█".repeat(steps) + "░".repeat(10 - steps)
        volumeToast?.cancel()
        volumeToast = Toast.makeText(this, "🔊 $bar  ${steps * 10}%", Toast.LENGTH_SHORT).also { it.show() }
        // 새 음량은 다음 발화부터 반영되므로 현재 발화는 멈춘다.
        if (ttsReady) {
            tts.stop()
        }
    }

    // 웹 언어 코드 → 음성 확인용 BCP-47 태그.
    private fun tagFor(lang: String): String = when {
        // Prefixes are tested in order, so the zh-HK and yue checks must stay above the general zh
        // one, or Hong Kong codes would map to zh-CN. Any code that matches none falls back to
        // en-US.
        lang.startsWith("ko") -> "ko-KR"
        lang.startsWith("zh-HK") || lang.startsWith("yue") -> "zh-HK"
        lang.startsWith("zh") -> "zh-CN"
        lang.startsWith("ja") -> "ja-JP"
        lang.startsWith("en") -> "en-US"
        lang.startsWith("fr") -> "fr-FR"
        lang.startsWith("de") -> "de-DE"
        lang.startsWith("es") -> "es-ES"
        lang.startsWith("vi") -> "vi-VN"
        lang.startsWith("th") -> "th-TH"
        lang.startsWith("ar") -> "ar-SA"
        lang.startsWith("ru") -> "ru-RU"
        lang.startsWith("pt") -> "pt-BR"
        lang.startsWith("hi") -> "hi-IN"
        lang.startsWith("id") -> "id-ID"
        lang.startsWith("ms") -> "ms-MY"
        else -> "en-US"
    }

    // 해당 언어 음성이 내려받아져 있는지(장치 TTS가 그 언어를 낭독할 수 있는지).
    private fun voiceAvailable(tag: String): Boolean {
        // Reports false before init, although hasVoice returns before reaching here in that state.
        if (!ttsReady) return false
        return try {
            // Any of the three availability levels counts as present. Missing data, unsupported
            // and any other result mean false, and an engine exception is logged and also treated
            // as false.
            when (tts.isLanguageAvailable(Locale.forLanguageTag(tag))) {
                TextToSpeech.LANG_AVAILABLE,
                TextToSpeech.LANG_COUNTRY_AVAILABLE,
                TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE -> true
                else -> false
            }
        } catch (e: Exception) {
            Log.e(TAG, "isLanguageAvailable 실패", e)
            false
        }
    }

    /**
     * Builds the WebView once in the AndroidView factory: applies settings, registers the three JS
     * interfaces, installs both clients around one Bridge and asset loader, reports the view
     * through onWebViewCreated, then loads the local start page with the hash taken from the
     * launch intent.
     */
    @Composable
    fun Acts2UsWebView(
        ttsInterface: TtsInterface,
        onWebViewCreated: (WebView) -> Unit
    ) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Example for the text zoom below: a font scale of 1.3 gives 130, clamped to
                    // 115, and 0.8 gives 80, raised to 85.
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        mediaPlaybackRequiresUserGesture = false
                        cacheMode = WebSettings.LOAD_DEFAULT
                        // UA에 앱 식별자를 덧붙인다.
                        userAgentString = userAgentString + " AriAriApp/1.3.2"
                        // https 페이지의 http 리소스는 허용하지 않는다.
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        // Pages reach bundled files only through the asset loader on the https
                        // virtual host, never through file or content URLs.
                        allowFileAccess = false
                        allowContentAccess = false
                        setSupportMultipleWindows(false)

                        // 시스템 글꼴 배율을 WebView 글자 배율로(85~115%).
                        textZoom = (resources.configuration.fontScale * 100).toInt().coerceIn(85, 115)
                    }

                    // JS: window.NativeTTS.speak(text, lang) / .stop() / .setVolume(float)
                    addJavascriptInterface(ttsInterface, "NativeTTS")
                    // JS: window.NativeScan.scan() → 결과는 window.__arScanResult(text)
                    addJavascriptInterface(ScanInterface(), "NativeScan")

                    // 네이티브 브릿지(SermonApp).
                    val br = Bridge(
                        this@MainActivity,
                        this,
                        listOf(
                            "https://appassets.androidplatform.net/",
                            "https://main.studio.example/"
                        )
                    )
                    // Stored so that onDestroy can close it.
                    bridge = br
                    // Page script gets the same Bridge instance that both clients receive.
                    addJavascriptInterface(br, "SermonApp")

                    // 로컬 자산 서빙(appassets 가상 호스트의 /assets/)
                    val assetLoader = WebViewAssetLoader.Builder()
                        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(ctx))
                        .build()

                    // Handles routing, the offline page, asset interception and page injection,
                    // and reports each URL to br.
                    webViewClient = SermonWebViewClient(this@MainActivity, assetLoader, br)

                    webChromeClient = SermonChromeClient(br, this@MainActivity)

                    // Called before loadUrl, so jsWebView is set before any page or intent handler
                    // calls evaluateJavascript on it.
                    onWebViewCreated(this)

                    // 첫 화면은 로컬 자산의 a2u/index.html — 인텐트에서 뽑은 해시를 붙인다.
                    loadUrl(HOME_URL + startHash(intent))
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }

    // 페어링 링크: main.studio.example/pair/<코드> 또는 /app/pair#<코드> → 6자 코드.
    // 친구 링크: /f/<코드> 또는 /app/pair#f=<코드> → 6자 코드.
    // 공개 친구 열기: #fr=<ID>, 응답은 #frc=<ID>. 메시지 창: #pairmsg. 친구 목록: #friends.
    private fun pairCode(i: Intent?): String? {
        // Only links on the app's site host count. The raw code comes from the fragment under
        // /app/pair, or from the path tail under /pair/.
        val data = i?.data ?: return null
        if (data.host != "main.studio.example") return null
        val p = data.path ?: ""
        val raw = when {
            p.startsWith("/app/pair") -> data.fragment ?: return null
            p.startsWith("/pair/") -> p.removePrefix("/pair/")
            else -> return null
        }
        // Anything starting with fr is excluded, which covers fr=, frc= and the friends fragment;
        // f= links are left to friendCode.
        if (raw.startsWith("f=") || raw.startsWith("fr")) return null   // 친구/공개친구 링크는 제외
        // Example: /pair/ab-12cd becomes AB12CD. Fewer than six letters or digits after filtering
        // gives null, and longer input is cut to six.
        val code = raw.uppercase().filter { it.isLetterOrDigit() }.take(6)
        return if (code.length == 6) code else null
    }
    private fun friendCode(i: Intent?): String? {
        val data = i?.data ?: return null
        if (data.host != "main.studio.example") return null
        val p = data.path ?: ""
        val raw = when {
            // The /f/ path form is rewritten to f=, so both link forms pass the same prefix check
            // below.
            p.startsWith("/f/") -> "f=" + p.removePrefix("/f/")
            p.startsWith("/app/pair") -> data.fragment ?: return null
            else -> return null
        }
        if (!raw.startsWith("f=")) return null
        // Drops the f= prefix. Example: /f/xy9z1q gives XY9Z1Q.
        val code = raw.substring(2).uppercase().filter { it.isLetterOrDigit() }.take(6)
        return if (code.length == 6) code else null
    }
    private fun wantsFriends(i: Intent?): Boolean {
        // Compares the fragment exactly and, unlike the code parsers, does not check the host.
        return i?.data?.fragment == "friends"
    }
    private fun frOpenId(i: Intent?): String? {
        // Reads only the fragment, so any host or scheme qualifies.
        val fr = i?.data?.fragment ?: return null
        val raw = when {
            fr.startsWith("frc=") -> fr.substring(4)
            fr.startsWith("fr=") -> fr.substring(3)
            else -> return null
        }
        // Case is kept. Example: frc=Ab12 gives Ab12. An ID needs 4 to 12 letters or digits after
        // filtering, and extra characters are cut.
        val id = raw.filter { it.isLetterOrDigit() }.take(12)
        return if (id.length >= 4) id else null
    }
    /**
     * A frc= fragment marks a reply, which both startHash and onNewIntent pass on to the page.
     */
    private fun frAns(i: Intent?): Boolean = i?.data?.fragment?.startsWith("frc=") == true
    // 공유 수신 텍스트 — 첫 URL이 있으면 그것만, 최대 300자.
    private fun sharedText(i: Intent?): String? {
        // Only ACTION_SEND intents with a text extra count.
        if (i?.action != Intent.ACTION_SEND) return null
        val t = i.getStringExtra(Intent.EXTRA_TEXT) ?: return null
        // Takes the first http or https URL up to the next whitespace, or the whole text if none
        // is found, then cuts the result to 300 characters.
        val m = Regex("""https?://\S+""").find(t)?.value ?: t
        return m.take(300)
    }
    /**
     * Checks run in a fixed order and the first match wins: shared text, friend code, friends
     * list, public friend, then pair code. No match gives an empty hash and the plain start page.
     */
    private fun startHash(i: Intent?): String {
        // Uri.encode keeps spaces, hashes and ampersands in the shared text from breaking the
        // fragment.
        sharedText(i)?.let { return "#yt=" + Uri.encode(it) }       // 공유 받은 링크
        friendCode(i)?.let { return "#f=$it" }
        if (wantsFriends(i)) return "#talk-open-friends"
        frOpenId(i)?.let { return if (frAns(i)) "#frc=$it" else "#fr=$it" }
        // Must stay before pairCode: on a pair path the fragment pairmsg would otherwise filter to
        // the pair code PAIRMS.
        if (i?.data?.fragment == "pairmsg") return ""
        pairCode(i)?.let { return "#pair=$it" }
        return ""
    }
    /**
     * Handles a link or share that arrives while this activity exists. Instead of reloading the
     * page, each case calls a page hook, and the window-function && guard skips the call when the
     * page has not defined that hook.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent so that later reads see this intent rather than the launch one.
        setIntent(intent)
        // Computed early but used only after the share, public-friend and pairmsg cases, each of
        // which returns first.
        val f = friendCode(intent)
        // JSONObject.quote turns the value into a quoted, escaped JS string literal, so quotes or
        // newlines in it cannot end the call early.
        sharedText(intent)?.let { t ->                     // 공유 수신
            jsWebView?.evaluateJavascript(
                "window.__a2uYt && window.__a2uYt(${JSONObject.quote(t)})", null)
            return
        }
        frOpenId(intent)?.let { id ->                   // 공개 친구 창 바로 열기
            jsWebView?.evaluateJavascript(
                "window.__a2uOpenFriend && window.__a2uOpenFriend(${JSONObject.quote(id)}, ${frAns(intent)})", null)
            return
        }
        // Checked before pairCode for the same reason as in startHash.
        if (intent.data?.fragment == "pairmsg") {          // 메시지 창 직접 열기
            jsWebView?.evaluateJavascript(
                "window.__a2uPairMsg && window.__a2uPairMsg()", null)
            return
        }
        if (f != null) {                                   // 친구코드
            jsWebView?.evaluateJavascript(
                "window.__a2uFriend && window.__a2uFriend(${JSONObject.quote(f)})", null)
        } else if (wantsFriends(intent)) {
            jsWebView?.evaluateJavascript(
                "window.__a2uFriendsOpen && window.__a2uFriendsOpen()", null)
        } else {
            pairCode(intent)?.let { c -> jsWebView?.evaluateJavascript(
                "window.__a2uPair && window.__a2uPair(${JSONObject.quote(c)})", null) }
        }
    }

    override fun onResume() {
        super.onResume()
        // fg is true only between onResume and onPause.
        fg = true
        PushService.cancelCalls(this)  // 전화 알림 정리
    }
    override fun onPause() {
        super.onPause()
        fg = false
        // 백그라운드로 가면 발화를 멈춘다.
        if (::tts.isInitialized && ttsReady) tts.stop()
    }

    // 백그라운드 진입을 웹에 알린다.
    override fun onStop() {
        super.onStop()
        // The hook is guarded as in onNewIntent, and any exception is swallowed so stopping
        // continues.
        try { jsWebView?.evaluateJavascript("window.__a2uBg && window.__a2uBg()", null) }
        catch (e: Exception) { /* 무시 */ }
    }

    override fun onDestroy() {
        // isInitialized is needed because tts is lateinit. shutdown releases the engine, which
        // cannot be used afterwards.
        if (::tts.isInitialized) { tts.stop(); tts.shutdown() }
        // The field is cleared after closing so the Bridge is closed only once.
        bridge?.close(); bridge = null
        super.onDestroy()
    }

    // JS: window.NativeScan.scan() → window.__arScanResult(text[, error])
    inner class ScanInterface {
        /**
         * WebView calls interface methods on a background thread, so the scan starts on the UI
         * thread. The result always goes to the same hook: the raw value (empty if absent) on
         * success, or an empty value plus the error message on failure.
         */
        @JavascriptInterface
        fun scan() {
            runOnUiThread {
                // Uses the ML Kit code scanner, which shows its own scanning screen. Task
                // listeners without an executor run on the main thread, so they call
                // evaluateJavascript directly.
                GmsBarcodeScanning.getClient(this@MainActivity).startScan()
                    .addOnSuccessListener { barcode ->
                        jsWebView?.evaluateJavascript(
                            "window.__arScanResult && window.__arScanResult(" +
                                JSONObject.quote(barcode.rawValue ?: "") + ")", null)
                    }
                    .addOnFailureListener { e ->
                        jsWebView?.evaluateJavascript(
                            "window.__arScanResult && window.__arScanResult('', " +
                                JSONObject.quote(e.message ?: "") + ")", null)
                    }
            }
        }
    }

    // JS: window.NativeTTS — 기기 TTS 낭독·음량·속도·음성 설치.
    inner class TtsInterface {
        /**
         * Sets locale and rate on the shared engine on every call. QUEUE_FLUSH drops any queued or
         * playing speech. Because the utterance ID is fixed, every onDone looks the same to the
         * page.
         */
        @JavascriptInterface
        fun speak(text: String, lang: String) {
            if (!ttsReady) return
            try {
                val tag = tagFor(lang)
                val res = tts.setLanguage(Locale.forLanguageTag(tag))
                val missing = res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED
                // 준비 직후 2.5초 안에는 음성 없음으로 판정하지 않는다.
                val settled = SystemClock.elapsedRealtime() - ttsReadyAt > 2500L
                // Example: a missing voice 1 s after init is only logged and speech is attempted
                // anyway; at 3 s the page gets the no-voice hook and then the done hook, so it
                // stops waiting for speech that never starts.
                if (missing && settled) {
                    Log.w(TAG, "TTS 음성 없음: $tag (setLanguage=$res)")
                    val js = "window.__ariariNoVoice && window.__ariariNoVoice('$tag');"
                    // evaluateJavascript must run on the UI thread, while this method runs on a
                    // WebView background thread.
                    runOnUiThread {
                        jsWebView?.evaluateJavascript(js, null)
                        jsWebView?.evaluateJavascript("window.__ariariTtsDone && window.__ariariTtsDone();", null)
                    }
                    return
                }
                if (missing) {
                    Log.w(TAG, "언어 조회 실패했지만 준비 직후라 그대로 진행: $tag")
                }
                // Reapplied on each call so that a rate changed by speakRate takes effect.
                tts.setSpeechRate(ttsRate * RATE_BASE)
                val params = Bundle()
                // Per-utterance volume is ttsVolume, separate from the media stream volume.
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, ttsVolume)
                params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "acts2us_tts")
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "acts2us_tts")
            } catch (e: Exception) {
                Log.e(TAG, "speak 실패", e)
            }
        }

        @JavascriptInterface
        fun stop() {
            // Does nothing before init.
            if (ttsReady) tts.stop()
        }

        @JavascriptInterface
        fun setVolume(volume: Float) {
            // Unlike the volume keys, this shows no gauge and does not stop current speech, so the
            // new value applies from the next speak.
            ttsVolume = volume.coerceIn(VOLUME_MIN, 1.0f)
            prefs.edit().putFloat(KEY_TTS_VOLUME, ttsVolume).apply()
            Log.i(TAG, "웹에서 음량 설정 → $ttsVolume")
        }

        @JavascriptInterface
        fun getVolume(): Float = ttsVolume

        @JavascriptInterface
        fun setRate(rate: Float) {
            // Applied to the engine at once when it is ready; before init, onInit picks up the
            // in-memory value.
            ttsRate = rate.coerceIn(RATE_MIN, RATE_MAX)
            prefs.edit().putFloat(KEY_TTS_RATE, ttsRate).apply()
            if (ttsReady) tts.setSpeechRate(ttsRate * RATE_BASE)
            Log.i(TAG, "웹에서 속도 설정 → $ttsRate")
        }

        @JavascriptInterface
        fun getRate(): Float = ttsRate

        @JavascriptInterface
        fun hasVoice(lang: String): Boolean {
            // Before init it returns true, so the page is not told a voice is missing while the
            // engine is still starting.
            if (!ttsReady) return true
            return voiceAvailable(tagFor(lang))
        }

        @JavascriptInterface
        fun engineName(): String {
            // A null engine name and an exception both give an empty string.
            return try {
                tts.defaultEngine ?: ""
            } catch (e: Exception) {
                ""
            }
        }

        @JavascriptInterface
        fun installVoice() {
            // If no activity handles the install intent, startActivity throws and the TTS settings
            // screen opens instead.
            try {
                val intent = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "음성 설치 화면 열기 실패", e)
                openTtsSettings()
            }
        }

        @JavascriptInterface
        fun openTtsSettings() {
            try {
                // If this action cannot be resolved, the failure is only logged and nothing opens.
                val intent = Intent("com.android.settings.TTS_SETTINGS")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "TTS 설정 열기 실패", e)
            }
        }

        // 속도를 저장하지 않고 이번 발화에만 적용해 낭독한다.
        @JavascriptInterface
        fun speakRate(text: String, lang: String, rate: Float) {
            // Changes the in-memory rate without writing prefs, so later speak calls keep this
            // rate until setRate changes it or a restart restores the stored one.
            ttsRate = rate.coerceIn(RATE_MIN, RATE_MAX)
            speak(text, lang)
        }
    }

}
