/*
 * Shows a full-screen three-second countdown, even over the lock screen, so the user can cancel
 * before an SOS is raised. onCreate reads the SOS type, builds the coloured layout in code and
 * starts a CountDownTimer that updates the large number and vibrates on each tick. If the timer
 * finishes, dispatchSOS hands the type to MainActivity with the fast_sos action. If the user
 * cancels, the timer is stopped and the shared crash detector is told about the interaction. Both
 * paths close this screen, and onDestroy cancels the timer as well.
 */
package com.prilelor.escort;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EmergencyCountdownActivity extends Activity {

    /**
     * Kept so cancelAndExit and onDestroy can stop it before onFinish fires.
     */
    private CountDownTimer countDownTimer;
    private String sosType = "security"; // 取值：security (治安求助) 或 medical (医疗急救)
    private Vibrator vibrator; // 用于倒计时振动提示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 在锁屏上显示、点亮屏幕并保持常亮
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Android 8.1+ 使用 Activity 方法在锁屏上显示并点亮屏幕
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        // These flags are added on every version, so older devices also get lock-screen display
        // and screen-on. FLAG_KEEP_SCREEN_ON is needed on all versions because the Activity
        // methods do not keep the screen on.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        // 抓取发射端传过来的 SOS 类型参数
        Intent intent = getIntent();
        sosType = intent.getStringExtra("sos_type");
        // Any value other than medical, including unknown ones, gets the security colours and
        // title because the layout only tests for medical.
        if (sosType == null) sosType = "security";

        // 获取系统振动器
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // 以代码构建布局，无需 XML 文件
        setContentView(createHudLayout());

        // 开启 3 秒倒计时
        startCountdown();
    }

    private View createHudLayout() {
        // 医疗类型使用红色背景，治安类型使用蓝色背景
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(android.view.Gravity.CENTER);
        layout.setBackgroundColor(Color.parseColor(sosType.equals("medical") ? "#991B1B" : "#1E3A8A"));
        layout.setPadding(30, 30, 30, 30);

        // 标题：显示当前求助类型
        TextView title = new TextView(this);
        title.setText(sosType.equals("medical") ? "🚨 紧急医疗急救广播中" : "🚨 治安防卫求助广播中");
        title.setTextSize(22);
        title.setTextColor(Color.WHITE);
        title.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        layout.addView(title);

        // 超大倒计时数字，通过 tag 查找并更新
        TextView countdownText = new TextView(this);
        countdownText.setId(View.generateViewId());
        // onTick finds this view by searching the decor view for this tag, so the string here and
        // in onTick must stay identical.
        countdownText.setTag("tv_countdown");
        countdownText.setText("3");
        countdownText.setTextSize(90);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        countdownText.setPadding(0, 40, 0, 40);
        layout.addView(countdownText);

        // 提示倒计时结束后将执行的动作
        TextView desc = new TextView(this);
        desc.setText("倒计时结束将立即向附近安全官及亲友告警\n并启动现场静默取证");
        desc.setTextSize(14);
        desc.setTextColor(Color.parseColor("#E2E8F0"));
        desc.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        layout.addView(desc);

        // 误触时的取消按钮
        Button cancelBtn = new Button(this);
        cancelBtn.setText("手滑误触 · 立即取消");
        cancelBtn.setBackgroundColor(Color.WHITE);
        cancelBtn.setTextColor(Color.parseColor("#0F172A"));
        cancelBtn.setTextSize(16);
        cancelBtn.setPadding(20, 20, 20, 20);
        cancelBtn.setOnClickListener(v -> cancelAndExit());

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(0, 60, 0, 0);
        cancelBtn.setLayoutParams(btnParams);
        layout.addView(cancelBtn);

        return layout;
    }

    private void startCountdown() {
        if (vibrator != null) {
            vibrator.vibrate(100); // 弹出时短促一下震动（100毫秒）
        }

        countDownTimer = new CountDownTimer(3000, 1000) { // 总长3000毫秒，间隔1000毫秒执行一次
            @Override
            public void onTick(long millisUntilFinished) {
                // ceil rounds partial seconds up, so 2990 ms left shows 3 and 1985 ms shows 2, and
                // the display stays at 1 or more while time remains.
                int secondsLeft = (int) Math.ceil(millisUntilFinished / 1000.0);
                TextView timerDisplay = getWindow().getDecorView().findViewWithTag("tv_countdown");
                if (timerDisplay != null) {
                    timerDisplay.setText(String.valueOf(secondsLeft));
                }
                // 每次倒数时短振动提醒
                if (vibrator != null) vibrator.vibrate(60);
            }

            @Override
            public void onFinish() {
                // 倒计时走完且未取消，发起求助
                dispatchSOS();
            }
        }.start();
    }

    private void cancelAndExit() {
        // Cancelling the timer first stops onFinish, and with it dispatchSOS, from running after
        // the user backs out.
        if (countDownTimer != null) {
            countDownTimer.cancel(); // 停止倒计时
        }
        // 用户取消即交互信号：撤销待定仲裁、结束声控监听并冷却 30 秒
        CrashDetector detector = MainActivity.mCrashDetector;
        // The detector is read from a static field on MainActivity and may be null, in which case
        // only the timer is stopped.
        if (detector != null) detector.notifyUserInteraction("倒计时取消");
        finish(); // 关闭本页面
    }

    private void dispatchSOS() {
        // 交由 MainActivity 发起快速求救
        Intent mainIntent = new Intent(this, MainActivity.class);
        // The action and type are sent as extras, so these keys must stay in step with what
        // MainActivity reads.
        mainIntent.putExtra("nebula_action", "fast_sos");
        mainIntent.putExtra("sos_type", sosType);
        // 以新任务方式启动，并清除其上方的页面
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish(); // 关闭本页面
    }

    @Override
    protected void onDestroy() {
        // This also covers the screen closing some other way, such as the back key, so the SOS
        // cannot fire after this activity is gone.
        super.onDestroy();
        // 页面销毁时取消计时器
        if (countDownTimer != null) countDownTimer.cancel();
    }
}
