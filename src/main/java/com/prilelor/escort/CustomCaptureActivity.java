/*
 * Records a video with CameraX from a screen built in code, then hands the saved file to
 * FullScreenVideoActivity. onCreate reads the user token and vault flag from the launching intent,
 * builds the preview, timer and buttons, and binds the camera. The flip button rebinds with the
 * other lens while idle. startVideoRecording writes an mp4 with audio to the cache directory, and
 * the recorder's Start and Finalize events, delivered on the main thread, drive isRecording, the
 * button look and the one-second timer. A successful finalize forwards the path, token and vault
 * flag and closes this screen, while a failed one restores the idle controls.
 */
package com.prilelor.escort;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

public class CustomCaptureActivity extends AppCompatActivity {
    /**
     * Replaced with a new use case on every bind, so it always belongs to the lens bound last.
     */
    private VideoCapture<Recorder> videoCapture;
    /**
     * Non-null from the start call until stop is requested or Finalize arrives.
     */
    private Recording currentRecording = null;
    private PreviewView viewFinder;
    private Button recordButton, switchCamButton;
    private TextView timerText;
    /**
     * Set only by the Start and Finalize events, so it stays false between the start call and the
     * Start event.
     */
    private boolean isRecording = false;
    private String mUserToken = "";
    private boolean isVaultRecord = false;

    // 当前镜头状态：0 为前置，1 为后置
    private int currentLensFacing = CameraSelector.LENS_FACING_FRONT;

    // 计时器核心变量
    private long startTimeMillis = 0;
    /**
     * Bound to the main looper so the runnable can update timerText. Finalize and the failure path
     * remove it through this same handler.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second, so it keeps running until removeCallbacks is called on
     * Finalize.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: 125300 ms gives 125 s, then 2 min 5 s, shown as 02:05. Minutes are not
            // wrapped at 60, so 61:40 can appear.
            long millis = System.currentTimeMillis() - startTimeMillis;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            timerText.setText(String.format("%02d:%02d", minutes, seconds));
            timerHandler.postDelayed(this, 1000); // 每秒更新
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, so the token can become null
            // here despite its empty default. It is passed on unchanged.
            mUserToken = intent.getStringExtra("user_token");
            isVaultRecord = intent.getBooleanExtra("is_vault_record", false);
        }

        // 利用 FrameLayout 实现极简镜头视口视窗 UI
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        viewFinder = new PreviewView(this);
        FrameLayout.LayoutParams viewFinderParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(viewFinder, viewFinderParams);

        // 顶部计时显示器
        timerText = new TextView(this);
        timerText.setText("00:00");
        timerText.setTextColor(Color.WHITE);
        timerText.setTextSize(22);
        timerText.setShadowLayer(8.0f, 0, 0, Color.BLACK);
        FrameLayout.LayoutParams timerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        timerParams.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
        // These margins, like the 350x150 button size below, are raw pixels, not dp, so they look
        // smaller on denser screens.
        timerParams.setMargins(0, 120, 0, 0);
        rootLayout.addView(timerText, timerParams);

        // 右上角切换前后置摄像头按钮
        switchCamButton = new Button(this);
        switchCamButton.setText("🔄 翻转");
        switchCamButton.setTextColor(Color.WHITE);
        switchCamButton.setBackgroundColor(Color.parseColor("#44000000")); // 半透明悬浮
        FrameLayout.LayoutParams camParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        camParams.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
        camParams.setMargins(0, 100, 40, 0);
        rootLayout.addView(switchCamButton, camParams);

        // 底部录制/停止触发按钮
        recordButton = new Button(this);
        recordButton.setText("🔴 开始录制");
        recordButton.setTextColor(Color.WHITE);
        recordButton.setBackgroundColor(Color.parseColor("#CC000000"));
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(350, 150);
        btnParams.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;
        btnParams.setMargins(0, 0, 0, 150);
        rootLayout.addView(recordButton, btnParams);

        setContentView(rootLayout);

        // 点击录制/停止按钮
        recordButton.setOnClickListener(v -> {
            // A tap after start() but before the Start event still reaches startVideoRecording,
            // which returns early because currentRecording is set.
            if (isRecording) {
                stopVideoRecording();
            } else {
                startVideoRecording();
            }
        });

        // 点击切换前置/后置摄像头按钮
        switchCamButton.setOnClickListener(v -> {
            // Flipping is blocked while recording because startCameraEngine unbinds all use cases,
            // including the one being recorded.
            if (isRecording) return;
            currentLensFacing = (currentLensFacing == CameraSelector.LENS_FACING_BACK) ?
                    CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK;
            startCameraEngine();
        });

        // First bind. startVideoRecording returns early until this callback has set videoCapture.
        startCameraEngine();
    }

    private void startCameraEngine() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so the fields and views it sets are only touched
        // on the UI thread.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(viewFinder.getSurfaceProvider());

                // 目标质量设为 HD，不支持时按 SD 为界回退
                QualitySelector qualitySelector = QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD));
                Recorder recorder = new Recorder.Builder().setQualitySelector(qualitySelector).build();
                videoCapture = VideoCapture.withOutput(recorder);

                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(currentLensFacing)
                        .build();

                // Clearing the earlier binding first lets the new lens be bound to the same
                // lifecycle owner.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, videoCapture);
            } catch (Exception e) {
                // Failures are only logged. No message reaches the user, and the screen keeps
                // whatever state the failed step left.
                Log.e("NEBULA_CAMERA", "CameraX 初始化失败: " + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Only requests a recording. The button, timer and isRecording change when the Start event
     * arrives, not here.
     */
    private void startVideoRecording() {
        // Still null until the first provider callback has run. A recording still waiting for
        // its Start event is not started twice.
        if (videoCapture == null || currentRecording != null) return;

        // 录制过程中隐藏“翻转摄像头”按钮
        switchCamButton.setVisibility(View.GONE);

        // 优先使用外部缓存目录，不可用时退回内部缓存目录
        File outputDirectory = getExternalCacheDir();
        if (outputDirectory == null) outputDirectory = getCacheDir();

        // The millisecond timestamp gives each recording its own file name.
        File videoFile = new File(outputDirectory, "NEBULA_REC_" + System.currentTimeMillis() + ".mp4");
        FileOutputOptions outputOptions = new FileOutputOptions.Builder(videoFile).build();

        // 开启录音，录制事件回调在主线程执行
        currentRecording = videoCapture.getOutput()
                .prepareRecording(this, outputOptions)
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(this), recordEvent -> {
                    if (recordEvent instanceof VideoRecordEvent.Start) {
                        isRecording = true;
                        recordButton.setText("⏹ 停止录制");
                        recordButton.setBackgroundColor(Color.parseColor("#CCFF0000")); // 变为红色

                        // 开始计时
                        startTimeMillis = System.currentTimeMillis();
                        timerHandler.post(timerRunnable);
                    } else if (recordEvent instanceof VideoRecordEvent.Finalize) {
                        isRecording = false;
                        // Cleared again here because Finalize can arrive without
                        // stopVideoRecording having run.
                        currentRecording = null;
                        timerHandler.removeCallbacks(timerRunnable); // 停止计时

                        if (!((VideoRecordEvent.Finalize) recordEvent).hasError()) {
                            // 录制成功后跳转全屏预览页面
                            Intent intent = new Intent(CustomCaptureActivity.this, FullScreenVideoActivity.class);
                            // videoFile is captured by this lambda, so the path sent is the file
                            // this recording wrote.
                            intent.putExtra("video_path", videoFile.getAbsolutePath());
                            intent.putExtra("user_token", mUserToken);
                            intent.putExtra("is_vault_record", isVaultRecord);
                            startActivity(intent);
                            // Finishing removes the camera screen, so leaving the preview does not
                            // return here.
                            finish();
                        } else {
                            Toast.makeText(this, "录制失败，请检查设备状态", Toast.LENGTH_SHORT).show();
                            recordButton.setText("🔴 开始录制");
                            recordButton.setBackgroundColor(Color.parseColor("#CC000000"));
                            switchCamButton.setVisibility(View.VISIBLE);
                            // The timer handler has already stopped at the last elapsed time, so
                            // the display is reset by hand.
                            timerText.setText("00:00");
                        }
                    }
                });
    }

    /**
     * Only requests the stop. Clearing the field now makes a second tap before Finalize do
     * nothing, because isRecording is still true and there is no recording left to stop.
     */
    private void stopVideoRecording() {
        if (currentRecording != null) {
            currentRecording.stop();
            currentRecording = null;
        }
    }
}
