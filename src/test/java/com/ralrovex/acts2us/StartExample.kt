/*
 * The start: runs the app with Robolectric as its host. It does the host's part that Robolectric
 * skips (the manifest's content providers, which start WorkManager, Firebase and ML Kit), launches
 * MainActivity with an optional link (-Dlink=URL) or shared text (-Dshare=TEXT), lets the main
 * looper run, has the WebView report the start page loaded, and prints the URL the WebView loaded
 * and the last JavaScript the app evaluated.
 *   mvn -B -q test -Dtest=StartExample -Dlink=https://main.studio.example/pair/AB12CD
 * Its name matches none of surefire's test patterns, so `mvn -B test` leaves it out.
 */
package com.ralrovex.acts2us

import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val share = System.getProperty("share")
        val link = System.getProperty("link")
        val intent = when {
            share != null -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
            link != null -> Intent(Intent.ACTION_VIEW, Uri.parse(link))
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val web = shadowOf(launch(intent).get().jsWebView)
        println("loaded: " + web.lastLoadedUrl)
        println("last JavaScript: " + web.lastEvaluatedJavascript)
    }

    companion object {
        // A sandbox's static state lives as long as a process: its providers are created once.
        private var providersStarted = false

        /** Creates the manifest's content providers, as Android does when the process starts. */
        fun startProviders() {
            if (providersStarted) return
            providersStarted = true
            val app = RuntimeEnvironment.getApplication()
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
                .providers?.forEach {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
                }
        }

        fun launch(intent: Intent): ActivityController<MainActivity> {
            startProviders()
            val controller = Robolectric.buildActivity(MainActivity::class.java,
                intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup()
            shadowOf(Looper.getMainLooper()).idle()
            val web = controller.get().jsWebView!!
            shadowOf(web).webViewClient.apply {
                onPageStarted(web, shadowOf(web).lastLoadedUrl, null)
                onPageFinished(web, shadowOf(web).lastLoadedUrl)
            }
            return controller
        }
    }
}
