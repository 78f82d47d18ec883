/*
 * Runs one SOS audio and video call on the shared TRTC engine and decides which remote user fills
 * the single remote view, called the big screen. joinChannel reads the auth JSON, records the
 * local user, starts audio and local preview, and then enters the room. Listener callbacks keep
 * the activeUsers roster up to date and move the big screen, with lockedOfficialId pinning it to
 * an official hub user. Every roster change is sent as JSON to SosRoomActivity on the main thread.
 * setVideoViews must run before joinChannel, and after leaveAndDestroy every engine call does
 * nothing.
 */
package com.prilelor.escort

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The engine comes from TRTCCloud.sharedInstance, so this manager registers its listener on that
 * one process-wide instance.
 */
class VegaRtcManager(private val context: Context) {
    private var mTRTCCloud:TRTCCloud? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private var localUserId: String = ""
    /**
     * Any value other than exactly "security" takes the non-security branches in
     * onUserVideoAvailable and autoPickNextUserToBigScreen.
     */
    private var currentSosType: String = "security"

    /**
     * The user rendered into remoteVideoView, or null when the big screen is empty.
     */
    private var currentBigScreenUserId: String? = null
    /**
     * While set, switchBigScreenTo rejects every other target. It is cleared when that user leaves
     * or stops video, and on each joinChannel.
     */
    private var lockedOfficialId: String? = null

    private var localVideoView: TXCloudVideoView? = null
    private var remoteVideoView: TXCloudVideoView? = null

    // 房间状态管理中心
    private val activeUsers = ConcurrentHashMap<String, RtcUser>()

    /**
     * notifyWebUI writes each field under a JSON key of the same name.
     */
    data class RtcUser(
        val uid: String,
        val name: String,
        val role : String,
        val badge: String,
        var speaking: Boolean,
        val avatarUrl: String
    )

    // 🌟 官方身份识别器
    private fun isOfficialHubUser(userId: String): Boolean {
        // The prefixes are matched case-insensitively and "police" may appear anywhere, so
        // "Admin_7" and "x_police" both count as official.
        return userId.startsWith("admin_", ignoreCase = true) ||
                userId.startsWith("agent_", ignoreCase = true) ||
                userId.contains("police", ignoreCase = true)
    }

    // --- 底层引擎事件监听 ---
    private val mRtcListener = object:TRTCCloudListener(){
        // The result is posted to the main thread because a Toast needs a looper thread, and a
        // result of zero or less shows nothing.
        override fun onEnterRoom(result: Long) {
            mainHandler.post {
                if(result>0){ // result > 0 表示进房成功
                    Toast.makeText(context, "✅ 现场音视频连线成功！", Toast.LENGTH_SHORT).show()
                }
            }
        }

        override fun onRemoteUserEnterRoom(userId: String){
            // The official check runs first, so an id like "victim_police" gets "admin". The
            // "victim_" test is case-sensitive.
            val role = if(isOfficialHubUser(userId)) "admin" else if (userId.startsWith("victim_")) "victim" else "family"
            val name = when(role){
                "admin" -> "维加中枢客服"
                "victim" -> "求助现场..."
                else -> "亲友联系人..."
            }
            // A duplicate id replaces the earlier entry, and the local user's own entry is also
            // kept in this map.
            activeUsers[userId] = RtcUser(userId,name,role,"",false,"")
            notifyWebUI()
        }

        override fun onRemoteUserLeaveRoom(userId: String, reason: Int){
            activeUsers.remove(userId)
            // The lock is cleared before autoPick so that the switch it makes is not rejected by a
            // user who has already left.
            if(userId == lockedOfficialId) lockedOfficialId = null
            if(userId == currentBigScreenUserId) {
                currentBigScreenUserId = null
                // The user has already been removed from activeUsers, so autoPick cannot choose
                // them again.
                autoPickNextUserToBigScreen()
            }
            notifyWebUI()
        }
        // 🌟🔥 核心交互：远端视频的大屏切换与屏蔽
        override fun onUserVideoAvailable(userId: String, available: Boolean) {
            mainHandler.post {
                val isOfficial = isOfficialHubUser(userId)
                val isVictim = userId.startsWith("victim_")
                val localIsVictim = localUserId.startsWith("victim_")

                if (available) {
                    Log.d("VegaRTC", "📹 收到远端视频流: $userId, 本机求助者: $localIsVictim, 中枢坐席: $isOfficial, SOS类型: $currentSosType")

                    // When the local device is the victim, security mode shows only officials and
                    // stops other video. Other modes fill an empty screen or give way to an
                    // official. When the local device is not the victim, it shows a victim's
                    // video.
                    if (localIsVictim) {
                        if (currentSosType == "security") {
                            // 🌟 智能联动核心
                            if (isOfficial) {
                                Log.d("VegaRTC", "🛡️ 捕获到 VVIP 中枢客服视频，立即锁定全屏: $userId")
                                // The lock is set before switching, so the new official passes the
                                // lock check and replaces any official locked earlier.
                                lockedOfficialId = userId
                                switchBigScreenTo(userId)
                            } else {
                                // 🚨 非中枢用户的视频：停止接收该远端视频流
                                mTRTCCloud?.muteRemoteVideoStream(userId, true)
                            }
                        } else {
                            // 🩺 非安防模式：大屏为空或来者为中枢坐席时切换大屏
                            if (currentBigScreenUserId == null || isOfficial) {
                                // In non-security mode a non-official only fills an empty screen
                                // and never takes it from someone else.
                                if (isOfficial) lockedOfficialId = userId
                                switchBigScreenTo(userId)
                            }
                        }
                    } else if (isVictim) {
                        // 🚑 远端为求助者时切换到大屏
                        switchBigScreenTo(userId)
                    }
                    // This keeps the local small window drawn above the remote view after a
                    // switch.
                    localVideoView?.bringToFront()
                } else {
                    // 远端视频不可用
                    mTRTCCloud?.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG)
                    // Clearing the lock before the pick lets autoPick switch to someone else.
                    if (userId == lockedOfficialId) lockedOfficialId = null
                    if (userId == currentBigScreenUserId) {
                        currentBigScreenUserId = null
                        // The user who stopped video is still in activeUsers, so their id is
                        // passed so they can be skipped.
                        autoPickNextUserToBigScreen(userId)
                    }
                }
            }
        }
    }

    init {
        mTRTCCloud = TRTCCloud.sharedInstance(context)
        mTRTCCloud?.setListener(mRtcListener)
    }

    // 🎬 核心动作：切换大屏流
    fun switchBigScreenTo(targetUserId: String) {
        // Empty ids, the local user and the user already shown are ignored.
        if (targetUserId.isEmpty() || targetUserId == localUserId || targetUserId == currentBigScreenUserId) return
        // 锁定的中枢坐席在场时大屏只随新到的坐席切换
        if (lockedOfficialId != null && targetUserId != lockedOfficialId) return

        val oldBigScreenId = currentBigScreenUserId
        // The target is recorded before the view check, so with no remote view set nothing is
        // rendered, but a later call for the same id returns at the first guard.
        currentBigScreenUserId = targetUserId
        val screenView = remoteVideoView ?: return

        // 停止旧大屏用户的远端渲染
        if (!oldBigScreenId.isNullOrEmpty()) {
            // The previous stream is stopped first so that only one user draws into the single
            // view.
            mTRTCCloud?.stopRemoteView(oldBigScreenId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG)
        }

        // 🚀 开启直播流接收
        mTRTCCloud?.muteRemoteVideoStream(targetUserId, false)
        mTRTCCloud?.startRemoteView(targetUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, screenView)

        Log.d("VegaRTC", "📺 大屏幕已从 [$oldBigScreenId] 顺利切换为: [$targetUserId]")
    }

    // 🤖 退场后的智能导播逻辑
    // 跳过刚停止视频的用户，它仍在房间里
    private fun autoPickNextUserToBigScreen(videoStoppedUserId: String? = null) {
        var nextUserId: String? = null
        // activeUsers.keys comes from a ConcurrentHashMap, so "first" means the first key in map
        // order, not the first user to arrive.
        if (localUserId.startsWith("victim_") && currentSosType == "security") {
            // 安防模式：只切换到中枢坐席
            nextUserId = activeUsers.keys.firstOrNull { it != localUserId && it != videoStoppedUserId && isOfficialHubUser(it) }
        } else {
            // 其他情况：取第一个非本机用户
            nextUserId = activeUsers.keys.firstOrNull { it != localUserId && it != videoStoppedUserId }
        }
        // If no candidate is found, the big screen stays empty.
        nextUserId?.let { switchBigScreenTo(it) }
    }

    // 🌟 保存本地与远端视频窗口引用
    fun setVideoViews(
        localView: TXCloudVideoView,
        remoteView: TXCloudVideoView,
    ) {
        // Only references are stored. A local view set after joinChannel gets no preview.
        this.localVideoView = localView
        this.remoteVideoView = remoteView
    }

    // --- 入网连线 ---
    fun joinChannel(authJsonString: String) {
        try {
            val map = JSONObject(authJsonString)
            // The opt getters return 0 or "" for missing keys instead of throwing. Only malformed
            // JSON throws, and the catch below handles it.
            val appId = map.optInt("sdkAppId")
            val channel = map.optString("channel")
            val requiredUid = map.optString("userid")
            val sig = map.optString("userSig")
            val avatar = map.optString("avatarUrl","")
            val nickname = map.optString("nickname", "未知用户")
            val roleFromMap = map.optString("role","family")

            // 🌟 优先使用 sos_type 字段，缺省时按房间名判断
            val sosTypeFromApi = map.optString("sos_type", "")
            // For example, sos_type "MEDICAL" becomes "medical". With no sos_type, the channel
            // "room_med_2" gives "medical" and "room_9" gives "security".
            currentSosType = if (sosTypeFromApi.isNotEmpty()) {
                sosTypeFromApi.lowercase()
            } else {
                if (channel.contains("MED", ignoreCase = true)) "medical" else "security"
            }
            // State is reset before entering, so callbacks from the new room start from a clean
            // big screen.
            localUserId = requiredUid
            lockedOfficialId = null // 每次重新连线时重置官方锁定状态
            currentBigScreenUserId = null

            // 录入自己信息
            activeUsers[localUserId] = RtcUser(
                uid = localUserId,
                name = nickname,
                role = roleFromMap,
                badge = "",
                speaking = false,
                avatarUrl = avatar
            )
            notifyWebUI()

            // 打开音视频连线
            val params = TRTCCloudDef.TRTCParams()
            params.sdkAppId = appId
            params.userId = requiredUid
            params.userSig = sig
            params.strRoomId = channel

            // 开启音频采集
            mTRTCCloud?.startLocalAudio(1)

            // 取消本地视频静默
            mTRTCCloud?.muteLocalVideo(false)

            // 网络流控参数
            val qosParam = TRTCCloudDef.TRTCNetworkQosParam()
            qosParam.preference = 1
            mTRTCCloud?.setNetworkQosParam(qosParam)

            // 显示本机小窗口并开启本地预览
            localVideoView?.apply {
                visibility= View.VISIBLE
                bringToFront()
                mTRTCCloud?.startLocalPreview(true,this)
                Log.d("VegaRTC", "✅ 本地小窗已就绪，当前模式: $currentSosType, 房间: $channel")
            }

            // The room is entered last, after audio and preview are set up, and the outcome
            // arrives in onEnterRoom.
            mTRTCCloud?.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL)

        }catch (e:Exception){
            // A parse failure occurs before any state changes, so nothing is recorded and the room
            // is not entered.
            e.printStackTrace()
        }
    }

    // --- 语音交互相关指令 ---
    fun muteMic(isMute:Boolean){
        mTRTCCloud?.muteLocalAudio(isMute)
    }

    fun toggleSpeaker(isSpeakerOn:Boolean){
        // true routes audio to the speaker and false to the earpiece.
        val route = if(isSpeakerOn) TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER else TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE
        mTRTCCloud?.setAudioRoute(route)
    }

    fun leaveAndDestroy(){
        // Capture is stopped, the room is left, and then the shared instance is destroyed.
        // mTRTCCloud is set to null so that later calls become no-ops through "?.".
        mTRTCCloud?.stopLocalPreview()
        mTRTCCloud?.stopLocalAudio()
        mTRTCCloud?.exitRoom()
        TRTCCloud.destroySharedInstance()
        mTRTCCloud=null
        // The roster is cleared without calling notifyWebUI, so the web side keeps its last list.
        activeUsers.clear()
    }

    private fun notifyWebUI() {
        // The snapshot is taken when the posted block runs on the main thread, not when it is
        // posted, so quick back-to-back changes may send the same final list more than once.
        mainHandler.post {
            try {
                val jsonArray = JSONArray()
                activeUsers.values.forEach { user ->
                    val obj = JSONObject()
                    obj.put("uid", user.uid)
                    obj.put("name", user.name)
                    obj.put("role", user.role)
                    obj.put("badge", user.badge)
                    obj.put("speaking", user.speaking)
                    obj.put("avatarUrl", user.avatarUrl)
                    jsonArray.put(obj)
                }
                // With any other context, the JSON is built and then discarded.
                if (context is SosRoomActivity) {
                    context.sendParticipantsToWeb(jsonArray.toString())
                }
            } catch (e: Exception) {
                // 静默忽略
            }
        }
    }
}
