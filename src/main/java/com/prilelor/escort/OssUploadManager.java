/*
 * Uploads a recorded video file as a multipart form POST and reports the server's returned URL
 * through a callback. A missing file is reported at once on the caller's thread. Otherwise a new
 * thread does the HTTP call, reads a JSON reply with code, url and msg fields, and calls exactly
 * one of onSuccess or onError.
 */
package com.prilelor.escort;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class OssUploadManager {

    private static final String TAG = "Nebula_Upload";

    // 视频上传接口；系统属性 escort.upload_url 可将其指向别处（如本机的替身服务）
    private static final String UPLOAD_API_URL = "https://upload.example/upload_vault_media.php";

    /**
     * Callbacks from the upload run on the background worker thread, so UI work inside them must
     * be posted to the main thread.
     */
    public interface UploadCallback {
        void onSuccess(String ossUrl);
        void onError(String error);
    }

    /**
     * 在后台线程以表单方式上传本地视频，结果通过回调返回
     */
    public static void uploadVideoToOSS(Context context, String sosChannelId, String filePath, UploadCallback callback) {
        File file = new File(filePath);
        if (!file.exists()) {
            callback.onError("本地视频文件丢失");
            return;
        }

        // Each upload gets its own thread and its own OkHttpClient, so concurrent uploads share no
        // connection pool.
        new Thread(() -> {
            try {
                // The write timeout is twice as long as the others to allow for large video
                // bodies.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(120, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build();

                RequestBody fileBody = RequestBody.create(file, MediaType.parse("video/mp4"));

                // 组装表单
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("token", sosChannelId)
                        .addFormDataPart("cid", "999")
                        .addFormDataPart("file", file.getName(), fileBody)
                        .build();

                // A JVM system property "escort.upload_url", when set, replaces the default
                // endpoint. Otherwise the constant is used.
                Request request = new Request.Builder()
                        .url(System.getProperty("escort.upload_url", UPLOAD_API_URL))
                        .post(requestBody)
                        .build();

                Response response = client.newCall(request).execute();

                if (response.isSuccessful() && response.body() != null) {
                    String jsonResponse = response.body().string();
                    JSONObject root = new JSONObject(jsonResponse);

                    // getInt and getString throw when the reply lacks code, url or msg. The catch
                    // below then reports the failure as a network or parse error.
                    if (root.getInt("code") == 200) {
                        // 服务端返回的文件地址
                        String ossUrl = root.getString("url");
                        Log.d(TAG, "物理上传成功，URL: " + ossUrl);
                        callback.onSuccess(ossUrl);
                    } else {
                        callback.onError("中枢拒绝接收: " + root.getString("msg"));
                    }
                } else {
                    // For a non-2xx reply, or a reply without a body, the server's text is not
                    // read.
                    response.close();
                    callback.onError("服务器无响应或物理链路断开");
                }

            } catch (Exception e) {
                Log.e(TAG, "上传链路异常", e);
                // Any IOException from execute(), such as a timeout, also ends here, so the
                // callback always receives a result.
                callback.onError("网络或解析异常: " + e.getMessage());
            }
        }).start();
    }
}
