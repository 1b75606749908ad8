/*
 * Runs FriendWorker, PushService and the token upload against a node process that answers from a
 * JSON file these tests write and later read back. Credentials sit in the same preference keys
 * that Bridge.setFriend writes. fr_seen and fr_notified bound which news items are notified, and
 * fcm_sent records the user and token last uploaded. Notification ids come from news ids or from
 * hashed friend ids, which is how the tests find each notification.
 */
package com.ralrovex.acts2us

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.Socket

/** Starts the server stand-in of stubs/ once, on a data file that the tests write. */
object ApiStub {
    /**
     * The server reads users and their news from this file and writes uploaded tokens back into
     * it.
     */
    private val data = File("target/test-api-data.json")
    /**
     * Kept across tests in the same JVM, and destroyed by the shutdown hook.
     */
    private var server: Process? = null

    fun start(json: String) {
        data.writeText(json)
        // Later calls only rewrite the data. This also resets any uploaded token, which the token
        // test relies on.
        if (server != null) return
        server = ProcessBuilder("node", "stubs/api-server.js", data.path).redirectErrorStream(true)
            .redirectOutput(File("target/api-server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { server?.destroy() })
        // Tries the server's port on localhost up to 100 times, 100 ms apart (about 10 s), until
        // it accepts a connection.
        repeat(100) {
            try { Socket("127.0.0.1", 443).close(); return } catch (e: IOException) { Thread.sleep(100) }
        }
        error("the server stand-in did not start: see target/api-server.log")
    }

    fun token(user: String): String =
        JSONObject(data.readText()).getJSONObject("users").getJSONObject(user).getString("token")
}

/**
 * Includes a non-numeric id, an item without an id and a user whose news holds a non-object. These
 * check skipping and the retry result.
 */
private const val DATA = """{"users": {
  "ann": {"s": "ann-key", "token": "", "news": [
    {"id": "1", "name": "Ben", "kind": "msg", "text": "old", "tr": ""},
    {"id": "2", "name": "Ben", "kind": "call", "text": "", "tr": ""},
    {"id": "x", "name": "Bad id", "kind": "msg", "text": "skipped", "tr": ""},
    {"name": "No id", "kind": "msg", "text": "skipped", "tr": ""},
    {"id": "3", "name": "", "kind": "msg", "text": "안녕", "tr": "Hello"}]},
  "bad": {"s": "bad-key", "token": "", "news": ["not an item"]}}}"""

/** Jobs 12 to 14: friend news, push messages and the push token, with the stand-in answering. */
@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("acts2us", Context.MODE_PRIVATE)
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ApiStub.start(DATA)
    }

    /**
     * Runs the worker once and waits for its Result.
     */
    private fun poll() = TestListenableWorkerBuilder.from(context, FriendWorker::class.java).build().startWork().get()

    private fun login(u: String, s: String) = prefs.edit().putString("fr_u", u).putString("fr_s", s).apply()

    private fun text(n: Notification) = n.extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun theAppSchedulesFriendNewsAndEachNewItemIsNotifiedOnce() {
        StartExample.launch(Intent(Intent.ACTION_MAIN))
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("a2u_friends").get().isEmpty())

        login("ann", "ann-key")
        // With fr_seen at 1, item 1 counts as seen and the bad items are skipped, so items 2 and 3
        // are notified under ids 5002 and 5003.
        prefs.edit().putLong("fr_seen", 1).apply()
        assertEquals(Result.success(), poll())
        assertEquals(2, notifications.size())
        assertEquals("📞 wants to talk", text(notifications.getNotification(5002)))
        val third = notifications.getNotification(5003)
        // A blank sender name falls back to the app title, and the translation "tr" is shown
        // instead of the original text.
        assertEquals("Acts 2 Us", third.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hello", text(third))
        // The highest notified id is kept, so the next poll posts nothing again.
        assertEquals(3L, prefs.getLong("fr_notified", 0))

        PushService.cancelCalls(context)
        assertEquals(Result.success(), poll())
        assertEquals(0, notifications.size())
    }

    @Test
    fun pollingWithoutCredentialsRefusedOrWithBrokenNews() {
        // No credentials and a refused key both end in success without notifying. Malformed news
        // asks for a retry. None of these set fr_notified.
        assertEquals(Result.success(), poll())
        login("ann", "wrong")
        assertEquals(Result.success(), poll())
        login("bad", "bad-key")
        assertEquals(Result.retry(), poll())
        assertEquals(0, notifications.size())
        assertFalse(prefs.contains("fr_notified"))
    }

    @Test
    fun callsRingUnlessTheAppIsInFrontCancelRemovesThemOtherPushesNotify() {
        val service = Robolectric.setupService(PushService::class.java)
        fun push(vararg data: Pair<String, String>) =
            service.onMessageReceived(RemoteMessage.Builder("to").setData(mapOf(*data)).build())
        // The hyphen is dropped from the friend id before hashing, and the low 12 bits are added
        // to 9000. Plain messages use 6000 as the base instead.
        val callId = 9000 + ("ab12".hashCode() and 0xFFF)

        // fg false means the app is not in front, so a call rings as a full-screen, insistent call
        // notification.
        MainActivity.fg = false
        push("type" to "call", "fid" to "ab-12", "title" to "Ben", "body" to "Talk?")
        val call = notifications.getNotification(callId)
        assertNotNull(call.fullScreenIntent)
        assertEquals(Notification.CATEGORY_CALL, call.category)
        assertTrue(call.flags and Notification.FLAG_INSISTENT != 0)
        // A cancel with the same friend id removes that call notification.
        push("type" to "cancel", "fid" to "ab-12")
        assertNull(notifications.getNotification(callId))

        // With the app in front, no call notification is posted.
        MainActivity.fg = true
        push("type" to "call", "fid" to "ab-12")
        MainActivity.fg = false
        assertEquals(0, notifications.size())

        // A push with no type becomes a plain message notification.
        push("fid" to "ab-12", "title" to "Ben", "body" to "Hi")
        assertEquals("Hi", text(notifications.getNotification(6000 + ("ab12".hashCode() and 0xFFF))))
    }

    /**
     * Polls up to 100 times, 100 ms apart, because the token upload finishes off the test thread.
     */
    private fun waitFor(check: () -> Boolean) {
        repeat(100) { if (check()) return; Thread.sleep(100) }
        error("timed out")
    }

    @Test
    fun theTokenIsUploadedOncePerUserAndTokenAfterThePageStoredCredentials() {
        val service = Robolectric.setupService(PushService::class.java)
        // Before any credentials are stored, a new token is not uploaded.
        service.onNewToken("t1")
        Thread.sleep(300)
        assertEquals("", ApiStub.token("ann"))

        val web = shadowOf(StartExample.launch(Intent(Intent.ACTION_MAIN)).get().jsWebView)
        (web.getJavascriptInterface("SermonApp") as Bridge).setFriend("ann", "ann-key")
        service.onNewToken("t1")
        waitFor { prefs.getString("fcm_sent", "") == "ann:t1" }
        assertEquals("t1", ApiStub.token("ann"))

        // The data is reset, but fcm_sent is unchanged, so the same token is not sent again. A new
        // token is uploaded.
        ApiStub.start(DATA)
        service.onNewToken("t1")
        Thread.sleep(300)
        assertEquals("", ApiStub.token("ann"))
        service.onNewToken("t2")
        waitFor { ApiStub.token("ann") == "t2" }
    }
}
