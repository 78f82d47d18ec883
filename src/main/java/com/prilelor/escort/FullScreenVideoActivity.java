/*
 * Plays a recorded video full screen in a loop and offers two buttons: cancel closes the screen,
 * and upload sends the file to the vault. The file path and user token come from the launching
 * intent's video_path and user_token extras and are kept in fields until the upload runs. Upload
 * disables its button and shows progress text, then OssUploadManager reports back on its own
 * thread. Success shows the returned URL, shows a toast and finishes. Failure shows the error and
 * turns the button back on so the user can try again.
 */
package com.prilelor.escort;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Code-built full-screen preview of a recording from CustomCaptureActivity. Upload sends it to
 * the vault through OssUploadManager with the user_token this screen received; cancel closes it.
 */
public class FullScreenVideoActivity extends AppCompatActivity {
    private String videoPath;
    private String userToken;
    private Button uploadButton;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either extra may be absent, which leaves the field null; both values go unchanged to
        // setVideoPath and to the upload call.
        videoPath = getIntent().getStringExtra("video_path");
        userToken = getIntent().getStringExtra("user_token");

        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        // 全屏循环播放录像
        VideoView videoView = new VideoView(this);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoParams.gravity = Gravity.CENTER;
        rootLayout.addView(videoView, videoParams);
        videoView.setVideoPath(videoPath);
        // The MediaPlayer is handed over only once it is prepared, so looping has to be set in
        // this listener rather than directly on the view.
        videoView.setOnPreparedListener(mp -> mp.setLooping(true));
        videoView.start();

        // 顶部上传状态
        statusText = new TextView(this);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(16);
        statusText.setShadowLayer(8.0f, 0, 0, Color.BLACK);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        statusParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Margins, widths and heights set through these LayoutParams are raw pixels, so this
        // layout does not scale with screen density.
        statusParams.setMargins(40, 120, 40, 0);
        rootLayout.addView(statusText, statusParams);

        // 底部取消与上传按钮
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);

        Button cancelButton = new Button(this);
        cancelButton.setText("取消");
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setBackgroundColor(Color.parseColor("#CC000000"));
        // Cancel only finishes this screen and starts no upload.
        cancelButton.setOnClickListener(v -> finish());
        actions.addView(cancelButton, new LinearLayout.LayoutParams(300, 150));

        uploadButton = new Button(this);
        uploadButton.setText("⬆ 上传至保险箱");
        uploadButton.setTextColor(Color.WHITE);
        uploadButton.setBackgroundColor(Color.parseColor("#CC16A34A"));
        uploadButton.setOnClickListener(v -> startUpload());
        LinearLayout.LayoutParams uploadParams = new LinearLayout.LayoutParams(400, 150);
        uploadParams.setMargins(40, 0, 0, 0);
        actions.addView(uploadButton, uploadParams);

        FrameLayout.LayoutParams actionsParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        actionsParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        actionsParams.setMargins(0, 0, 0, 150);
        rootLayout.addView(actions, actionsParams);

        setContentView(rootLayout);
    }

    private void startUpload() {
        // The button is disabled first so a second tap cannot start another upload of the same
        // file; only the error path enables it again.
        uploadButton.setEnabled(false);
        statusText.setText("正在上传...");
        // The callback arrives on the upload thread, so the result is shown on the main thread.
        OssUploadManager.uploadVideoToOSS(this, userToken, videoPath, new OssUploadManager.UploadCallback() {
            @Override
            public void onSuccess(String ossUrl) {
                runOnUiThread(() -> {
                    statusText.setText("上传成功: " + ossUrl);
                    Toast.makeText(FullScreenVideoActivity.this, "证据视频已上传至保险箱", Toast.LENGTH_SHORT).show();
                    // After a successful upload the screen closes itself, so the button is never
                    // re-enabled on this path.
                    finish();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // 失败时保留页面，可再次上传
                    statusText.setText(error);
                    // The error text is shown both in the status line and in a long toast, and the
                    // screen stays open with the same path and token for a retry.
                    Toast.makeText(FullScreenVideoActivity.this, error, Toast.LENGTH_LONG).show();
                    uploadButton.setEnabled(true);
                });
            }
        });
    }
}
