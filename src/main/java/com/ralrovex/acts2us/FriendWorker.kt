/*
 * Polls the server in the background for new friend news and turns each new item into a
 * high-priority notification that opens MainActivity. schedule enqueues one unique periodic job
 * that needs a network connection. Each doWork run reads the credentials and cursors from the
 * acts2us preferences, posts them, shows every returned item above the cursor, and then saves the
 * largest id shown as fr_notified. post and ensureChannel are shared helpers, and PushService also
 * calls post for its ordinary pushes.
 */
package com.ralrovex.acts2us

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// WorkManager 폴링 브리지: 15분마다 서버를 확인해 새 친구 소식을 알림으로 띄운다
class FriendWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    /**
     * WorkManager runs a Worker's doWork on a background thread, so the blocking HTTP calls below
     * are allowed here.
     */
    override fun doWork(): Result {
        val sp = applicationContext.getSharedPreferences("acts2us", Context.MODE_PRIVATE)
        val u = sp.getString("fr_u", "") ?: ""
        val s = sp.getString("fr_s", "") ?: ""
        // Without both stored credentials there is nothing to poll. Returning success rather than
        // retry keeps the periodic job scheduled without backoff.
        if (u.isEmpty() || s.isEmpty()) return Result.success()
        // The cursor is the larger of the seen and notified marks, so items already viewed or
        // already shown are not requested again. For example, seen 40 and notified 52 sends
        // after=52.
        val after = maxOf(sp.getLong("fr_seen", 0), sp.getLong("fr_notified", 0))
        // Opening the connection and writing the body both happen inside this try, so a network
        // failure before any response returns retry and WorkManager reschedules the work with
        // backoff.
        val conn = try {
            (URL("https://api.example/talk-api/f/poll").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 15000; readTimeout = 20000
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(JSONObject().put("u", u).put("s", s).put("after", after).toString().toByteArray(Charsets.UTF_8)) }
            }
        } catch (e: Exception) { return Result.retry() }
        try {
            // A non-200 answer ends this run as done rather than retried, and the cursor stays
            // where it was.
            if (conn.responseCode != 200) return Result.success()
            // A body without a news array ends the run successfully, while unparsable JSON throws
            // and reaches the retry below.
            val arr = JSONObject(conn.inputStream.bufferedReader().readText()).optJSONArray("news") ?: return Result.success()
            var maxId = after
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Ids arrive as strings. Items with a missing or non-numeric id are skipped and
                // never move the cursor.
                val id = o.optString("id").toLongOrNull() ?: continue
                // Items at or below the cursor are dropped even if the server returns them, which
                // prevents a second notification for the same item.
                if (id <= after) continue
                if (id > maxId) maxId = id
                val name = o.optString("name").ifEmpty { "Acts 2 Us" }
                val ko = Locale.getDefault().language == "ko"
                // Call items get a fixed localized line. Other items prefer tr and fall back to
                // text when tr is empty.
                val text = if (o.optString("kind") == "call") "📞 " + (if (ko) "대화를 원해요" else "wants to talk")
                           else o.optString("tr").ifEmpty { o.optString("text") }
                notify(id.toInt(), name, text)
            }
            // The cursor is saved only after every item has been posted. If an exception
            // interrupts the loop, nothing is saved and the retry polls from the old cursor again.
            sp.edit().putLong("fr_notified", maxId).apply()
            return Result.success()
        } catch (e: Exception) { return Result.retry() } finally { conn.disconnect() }
    }

    /**
     * Maps the item id into a notification id: id 123456 gives 5000 + 23456 = 28456. Ids that
     * differ by a multiple of 100000 share one slot, so the later item replaces the earlier one.
     */
    private fun notify(id: Int, title: String, text: String) =
        post(applicationContext, 5000 + (id % 100000), title, text,
             "https://api.example/app/pair.html#friends")

    companion object {
        // Channel id used by every friend notification. ensureChannel creates the channel and post
        // targets it.
        const val CH = "friends"

        fun post(ctx: Context, nid: Int, title: String, text: String, url: String) {
            // On Android 13 and later, the notification is skipped silently when the runtime
            // notification permission is not granted.
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return
            ensureChannel(ctx)
            // Using nid as the request code gives each notification its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes the URL when an id is reused. SINGLE_TOP lets an
            // activity already on top receive the URL instead of a new instance starting.
            val open = PendingIntent.getActivity(ctx, nid,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(Uri.parse(url)),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = NotificationCompat.Builder(ctx, CH)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true).setContentIntent(open)
                .setPriority(NotificationCompat.PRIORITY_HIGH).build()
            // A SecurityException from a permission revoked between the check and the post is
            // swallowed, so callers never fail because of a notification.
            try { NotificationManagerCompat.from(ctx).notify(nid, n) } catch (e: SecurityException) {}
        }

        fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // The channel is created only once, with its name in the device language at that
            // moment. Later locale changes do not rename it.
            if (nm.getNotificationChannel(CH) == null) {
                val ko = Locale.getDefault().language == "ko"
                nm.createNotificationChannel(NotificationChannel(CH,
                    if (ko) "친구 메시지" else "Friend messages", NotificationManager.IMPORTANCE_HIGH))
            }
        }

        fun schedule(ctx: Context) {
            // 15 minutes is the shortest periodic interval WorkManager allows.
            val req = PeriodicWorkRequestBuilder<FriendWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // With KEEP, repeated calls leave an already scheduled job and its timing untouched
            // instead of replacing it.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "a2u_friends", ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}
