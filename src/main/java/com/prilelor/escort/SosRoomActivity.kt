/*
 * Hosts an SOS video call screen where a WebView page loaded from the app's assets drives the
 * call, while native TXCloudVideoView views show local and remote video through VegaRtcManager.
 * onCreate wakes the screen over the lock screen, sizes the local preview and reads the channel,
 * role and SOS type from the intent. It then sets up the WebView and its bridge, and loads the
 * page only once microphone and camera permissions are granted. The page calls back through the
 * NebulaBridge object, and sendParticipantsToWeb pushes participant data back into it. Leaving the
 * call, or destroying the activity, calls leaveAndDestroy on the manager.
 */
package com.prilelor.escort

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.tencent.rtmp.ui.TXCloudVideoView
import org.json.JSONObject

class SosRoomActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var rtcManager: VegaRtcManager

    /**
     * These defaults apply when the launching intent lacks the matching extra; all three values
     * end up URL-encoded in the page's query string.
     */
    private var channelId = "SOS_UNKNOWN"
    private var userRole = "volunteer"
    private var sosType = "security"

    override fun onCreate(savedInstanceState: Bundle?) {
        // 锁屏时也能显示并点亮屏幕
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // The flags are added on every API level, so devices below 27 still get the lock-screen
        // behaviour, and FLAG_KEEP_SCREEN_ON stops the display timing out during the call.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sos_room)

        webView = findViewById(R.id.webView)
        rtcManager = VegaRtcManager(this)

        val localView = findViewById<TXCloudVideoView>(R.id.local_video_view)
        val remoteView = findViewById<TXCloudVideoView>(R.id.remote_video_view)

        // 本地小窗的位置与尺寸（dp 换算为 px）
        val params = localView.layoutParams as? FrameLayout.LayoutParams
        // Sizes are only changed when the parent is a FrameLayout; otherwise the layout's own
        // sizes stay. On a density 3.0 screen, 100 by 140 dp becomes 300 by 420 px, with a 255 px
        // top margin.
        if (params != null) {
            val density = resources.displayMetrics.density
            params.topMargin = (85f * density).toInt()
            params.marginEnd = (6f * density).toInt()
            params.width = (100f * density).toInt()
            params.height = (140f * density).toInt()
            localView.layoutParams = params
        }

        // The views are handed over before the page loads, and the page can only ask to join after
        // loadRtcWebPage.
        rtcManager.setVideoViews(localView!!, remoteView!!)

        webView.setBackgroundColor(Color.TRANSPARENT)

        channelId = intent.getStringExtra("CHANNEL_ID") ?: "SOS_UNKNOWN"
        userRole = intent.getStringExtra("ROLE") ?: "volunteer"
        sosType = intent.getStringExtra("SOS_TYPE") ?: "security"

        // The bridge is registered before any page loads, so NebulaBridge already exists when the
        // page's scripts run.
        setupWebView()
        checkMicrophonePermissionAndLoad()
    }

    private fun setupWebView() {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false

        // 不使用缓存；assets 页面照常加载，页面脚本不能读取本地文件或其他源
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.allowFileAccess = true
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false

        // 只在 WebView 内打开 assets 页面，挂着原生桥的页面不跳往别处
        webView.webViewClient = AssetPagesWebViewClient()

        // 挂载 JS 桥接口 WebAppInterface
        webView.addJavascriptInterface(WebAppInterface(), "NebulaBridge")
    }


    /**
     * Posts to the UI thread because the WebView must be called there. JSONObject.quote turns the
     * JSON text into a JavaScript string literal, so updateRtcParticipants receives a string to
     * parse, not an object.
     */
    fun sendParticipantsToWeb(usersJson: String) {
        runOnUiThread {
            try {
                webView.evaluateJavascript("javascript:window.updateRtcParticipants(${JSONObject.quote(usersJson)})", null)
            } catch (e: Exception) { e.printStackTrace() }
        }
    }
    private fun checkMicrophonePermissionAndLoad() {
        val hasAudioPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val hasVideoPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

        // Both permissions are required, and if either is missing both are requested together.
        if (hasAudioPerm && hasVideoPerm) {
            loadRtcWebPage()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                MIC_PERMISSION_REQUEST_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MIC_PERMISSION_REQUEST_CODE) {
            // An empty result, such as from an interrupted request, counts as a denial, and any
            // single denial closes the screen.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                loadRtcWebPage()
            } else {
                Toast.makeText(this, "需要麦克风和摄像头权限才能开启视频求助通道", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    private fun loadRtcWebPage() {
        // Uri.encode keeps the values from breaking the query: a channel of "SOS 1&2" becomes
        // "SOS%201%262".
        val targetUrl = "file:///android_asset/www/sos_rtc_room.html" +
            "?channel_id=${Uri.encode(channelId)}" +
            "&role=${Uri.encode(userRole)}" +
            "&sos_type=${Uri.encode(sosType)}"
        webView.loadUrl(targetUrl)

    }

    /**
     * After leaveChannel this is the second call to leaveAndDestroy, because finish also leads
     * here.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 页面销毁时离开频道并释放 RTC 引擎
        rtcManager.leaveAndDestroy()
    }

    /**
     * 供 WebView 页面调用的 JS 桥接口，负责把操作转交给 RTC 管理器
     */
    inner class WebAppInterface {

        /**
         * 由 Web 端传入鉴权数据，加入 RTC 频道
         */
        @JavascriptInterface
        fun joinRtcChannel(authDataJson: String) {
            // Bridge methods are invoked off the UI thread, so each one posts its work there.
            // Exceptions are only printed, so the page receives no failure signal.
            runOnUiThread {
                try {
                    rtcManager.joinChannel(authDataJson)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * 将指定用户的远端画面切换到大屏
         */
        @JavascriptInterface
        fun switchRemoteVideo(userId: String?) {
            runOnUiThread {
                try {
                    // Null or empty IDs from the page are ignored without any reply.
                    if (!userId.isNullOrEmpty()) {
                        rtcManager.switchBigScreenTo(userId)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Forwards the page's flag to muteMic unchanged.
         */
        @JavascriptInterface
        fun muteLocalMic(isMute: Boolean) {
            runOnUiThread {
                try {
                    rtcManager.muteMic(isMute)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * 切换扬声器外放
         */
        @JavascriptInterface
        fun enableSpeakerphone(isSpeaker: Boolean) {
            runOnUiThread {
                try {
                    rtcManager.toggleSpeaker(isSpeaker)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * 挂断离开频道，返回 MainActivity 并打开消息页 (messages.html)
         */
        @JavascriptInterface
        fun leaveChannel() {
            runOnUiThread {
                try {
                    rtcManager.leaveAndDestroy()

                    // The target is named by class string. With CLEAR_TOP and SINGLE_TOP, an
                    // existing MainActivity in the task is reused and gets the open_url extra
                    // through onNewIntent instead of being recreated.
                    val intent = Intent()
                    intent.setClassName(this@SosRoomActivity, "com.prilelor.escort.MainActivity")
                    intent.putExtra("open_url", "messages.html")
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

                    startActivity(intent)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // 出现异常时仍关闭当前页面
                    finish()
                }
            }
        }

        /**
         * 房间已满时提示并关闭页面
         */
        @JavascriptInterface
        fun roomIsFullAndClose() {
            // Finishing here also reaches onDestroy, which releases the RTC engine.
            runOnUiThread {
                try {
                    Toast.makeText(this@SosRoomActivity, "当前救援通道运力已满，感谢您的响应！", Toast.LENGTH_LONG).show()
                    this@SosRoomActivity.finish()
                } catch (e: Exception) {
                    this@SosRoomActivity.finish()
                }
            }
        }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult; results with any other code only reach super.
         */
        private const val MIC_PERMISSION_REQUEST_CODE = 999
    }
}
