/*
 * Answers WebView chrome requests only for two https hosts: camera and microphone capture, image
 * picking, and title changes forwarded to the Bridge. A capture request that still needs a runtime
 * permission is parked in the activity's pendingMicRequest and completed by its
 * avPermissionLauncher. A file pick hands the page's callback to fileCb for the pickImage
 * launcher.
 */
package com.ralrovex.acts2us

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.ContextCompat

/** WebView 권한·타이틀·파일 선택 브릿지. */
class SermonChromeClient(
    private val bridge: Bridge,
    private val activity: MainActivity,
) : WebChromeClient() {

    // 타이틀 변화도 Bridge에 전달.
    override fun onReceivedTitle(view: WebView, title: String?) {
        super.onReceivedTitle(view, title)
        bridge.noteChurch(view.url ?: "", title)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val origin = request.origin
        // talk·앱 자산 출처에만 마이크/카메라를 허용하고, 없는 런타임 권한은 먼저 요청한다.
        if (origin != null && isAllowedHost(origin)) {
            // Only audio and video capture are kept, so other requested resources are never
            // granted.
            val wanted = request.resources.filter {
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
            }
            if (wanted.isEmpty()) { request.deny(); return }
            // Lists the runtime permissions still missing. Example: if mic and camera are
            // requested and only CAMERA is held, the list holds just RECORD_AUDIO.
            val missing = buildList {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in wanted &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) add(Manifest.permission.RECORD_AUDIO)
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in wanted &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) add(Manifest.permission.CAMERA)
            }
            // With every permission already held, the request is granted without a prompt.
            if (missing.isEmpty()) { request.grant(wanted.toTypedArray()); return }
            // Stored before the launch so that the launcher callback finds it.
            activity.pendingMicRequest = request
            activity.avPermissionLauncher.launch(missing.toTypedArray())
        } else {
            request.deny()
        }
    }

    // <input type=file> → 이미지 선택기(허용 출처에서만).
    override fun onShowFileChooser(
        view: WebView,
        cb: ValueCallback<Array<Uri>>,
        params: FileChooserParams,
    ): Boolean {
        val url = view.url ?: ""
        // Checks the page URL rather than the request. Returning false leaves the chooser to the
        // WebView's default handling.
        if (!isAllowedHost(Uri.parse(url))) return false
        // An earlier unanswered callback is settled with null before it is replaced.
        activity.fileCb?.onReceiveValue(null)
        activity.fileCb = cb
        // Always asks for images, whatever the page's accept types. If the launch throws, the
        // callback is dropped and false is returned.
        return try { activity.pickImage.launch("image/*"); true }
        catch (e: Exception) { activity.fileCb = null; false }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        // The launcher result then finds no request and does nothing.
        activity.pendingMicRequest = null
    }

    private fun isAllowedHost(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            (host == "chat.studio.example" || host == "appassets.androidplatform.net")
    }
}
