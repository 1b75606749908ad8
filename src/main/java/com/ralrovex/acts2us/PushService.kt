/*
 * Receives Firebase Cloud Messaging pushes and registers the device token with the server.
 * onMessageReceived routes each push by its type field. Call pushes become ringing full-screen
 * notifications unless MainActivity.fg is set, cancel pushes remove that sender's call
 * notification, and everything else goes through FriendWorker.post. Call notifications take an id
 * derived from the sanitized sender id, which is how a later cancel finds them. Token upload needs
 * the stored fr_u and fr_s credentials and remembers the last user and token pair accepted, so the
 * same pair is not sent twice.
 */
package com.ralrovex.acts2us

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

// FCM 수신 서비스: 대화 요청은 전체화면-인텐트 알림(벨소리+진동)으로, 그 밖의 메시지는 친구 알림으로 띄운다.
class PushService : FirebaseMessagingService() {

    /**
     * sendToken does nothing while the credentials are missing, so a token that arrives before
     * they are saved is uploaded only by a later syncToken or sendToken call.
     */
    override fun onNewToken(token: String) = sendToken(applicationContext, token)

    override fun onMessageReceived(m: RemoteMessage) {
        val d = m.data
        val title = d["title"] ?: "Acts 2 Us"
        val body = d["body"] ?: ""
        // The sender id is cut down to letters and digits and at most 12 characters before it goes
        // into the URL fragment and the notification id. For example, "ab-12_cd" becomes "ab12cd".
        val uid = d["fid"].orEmpty().filter { it.isLetterOrDigit() }.take(12)
        val url = "https://api.example/app/pair.html#fr=$uid"
        // Any type other than cancel or call, including a missing one, becomes a friend
        // notification with id 6000 plus the low 12 bits of the sender hash. As a result, one
        // sender's messages replace each other.
        when (d["type"]) {
            // 취소: 이미 울리고 있던 전화 알림을 즉시 거둔다.
            "cancel" -> try { NotificationManagerCompat.from(applicationContext).cancel(callId(uid)) } catch (_: Exception) {}
            // 포그라운드면 여기서 알림을 띄우지 않는다
            "call" -> if (!MainActivity.fg) showCall(applicationContext, title, body,
                "https://api.example/app/pair.html#frc=$uid", uid)
            else -> FriendWorker.post(applicationContext, 6000 + (uid.hashCode() and 0xFFF),
                                      title, body, url)
        }
    }

    companion object {
        const val CALL_CH = "calls2"
        /**
         * Masking to 12 bits keeps ids within 9000..13191 and non-negative even when the hash is
         * negative. The cancel branch only hits a ringing call because both paths pass the same
         * sanitized id here.
         */
        private fun callId(fid: String) = 9000 + (fid.hashCode() and 0xFFF)

        /**
         * Token retrieval is asynchronous and only a success listener is attached, so a failed
         * task is ignored. The try covers only errors thrown while starting the request.
         */
        fun syncToken(ctx: Context) {   // 현재 토큰을 받아 서버에 전송
            try {
                FirebaseMessaging.getInstance().token.addOnSuccessListener { t ->
                    if (!t.isNullOrEmpty()) sendToken(ctx, t)
                }
            } catch (e: Exception) {}
        }

        fun sendToken(ctx: Context, token: String) {
            val sp = ctx.getSharedPreferences("acts2us", Context.MODE_PRIVATE)
            val u = sp.getString("fr_u", null) ?: return
            val s = sp.getString("fr_s", null) ?: return
            // The upload is skipped when this exact user and token pair was already accepted. A
            // new user or a new token sends again.
            if (sp.getString("fcm_sent", "") == "$u:$token") return
            // Task listeners run on the main thread by default, and blocking network calls are not
            // allowed there, so the request runs on its own thread.
            Thread {
                try {
                    val conn = (URL("https://api.example/talk-api/f/fcm")
                        .openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"; doOutput = true
                        connectTimeout = 15000; readTimeout = 15000
                        setRequestProperty("Content-Type", "application/json")
                        outputStream.use { it.write(JSONObject().put("u", u).put("s", s).put("token", token).toString().toByteArray(Charsets.UTF_8)) }
                    }
                    // The pair is recorded only on a 200 response, so any failure leaves it
                    // unrecorded and the next call tries again.
                    try {
                        if (conn.responseCode == 200) sp.edit().putString("fcm_sent", "$u:$token").apply()
                    } finally { conn.disconnect() }
                } catch (e: Exception) {}
            }.start()
        }

        fun showCall(ctx: Context, title: String, body: String, url: String, fid: String) {
            // As in FriendWorker.post, nothing is shown on Android 13 and later without the
            // notification permission.
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
            val ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Android fixes a channel's sound and vibration when it is created, so the ringtone
            // usage and vibration settings below take effect only if this channel does not exist
            // yet.
            if (nm.getNotificationChannel(CALL_CH) == null) {
                val ko = Locale.getDefault().language == "ko"
                nm.createNotificationChannel(NotificationChannel(CALL_CH,
                    if (ko) "대화 요청 (벨소리)" else "Talk requests (ringtone)",
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    setSound(ring, AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    // The pattern starts at once, then gives three 800 ms buzzes separated by 600
                    // ms pauses.
                    enableVibration(true); vibrationPattern = longArrayOf(0, 800, 600, 800, 600, 800)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                })
            }
            // The request code is the call id, so each caller gets a separate PendingIntent. The
            // same intent serves both a tap and the full-screen launch.
            val full = PendingIntent.getActivity(ctx, callId(fid),
                Intent(ctx, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(Uri.parse(url)),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // The notification disappears after 35 seconds if nobody answers, and auto-cancel
            // removes it once it is tapped.
            val n = NotificationCompat.Builder(ctx, CALL_CH)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
                .setContentText(body).setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(ring).setVibrate(longArrayOf(0, 800, 600, 800, 600, 800))
                .setContentIntent(full).setFullScreenIntent(full, true)
                .setAutoCancel(true).setTimeoutAfter(35000).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build()
            // FLAG_INSISTENT makes the sound repeat until the notification is cancelled, opened or
            // timed out.
            n.flags = n.flags or Notification.FLAG_INSISTENT
            // A permission revoked just before posting raises SecurityException, which is
            // swallowed here.
            try { NotificationManagerCompat.from(ctx).notify(callId(fid), n) } catch (e: SecurityException) {}
        }

        // 이 앱이 띄운 알림 전부 거두기
        fun cancelCalls(ctx: Context) {
            // This removes friend notifications from FriendWorker.post as well as calls, and any
            // exception is ignored, so callers need no handling of their own.
            try { NotificationManagerCompat.from(ctx).cancelAll() } catch (_: Exception) {}
        }
    }
}
