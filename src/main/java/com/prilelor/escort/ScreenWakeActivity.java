/*
 * Shows a full-screen red alarm over the lock screen that turns the screen on, keeps it on, and
 * names the person given in the sos_name extra. Its only button opens MainActivity with
 * is_sos_alert set and closes this screen. MainActivity then loads its page with the alert flag
 * and hands the stored push content to that page.
 */
package com.prilelor.escort;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lock-screen SOS alarm opened by MyPushReceiver's notifications with is_sos_alert and sos_name.
 * It shows who is asking for help and takes the user to the alert in MainActivity.
 */
public class ScreenWakeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 在锁屏上显示并点亮屏幕
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // From API 27 these activity methods do the work; the window flags below are added on
            // every level and cover older versions.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        // May be null; createAlarmLayout then falls back to a generic title.
        String sosName = getIntent().getStringExtra("sos_name");

        // 以代码构建布局，无需 XML 文件
        setContentView(createAlarmLayout(sosName));
    }

    private View createAlarmLayout(String sosName) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.parseColor("#991B1B"));
        layout.setPadding(30, 30, 30, 30);

        // 标题：谁在求助
        TextView title = new TextView(this);
        // A name that is null, empty or only spaces gives the generic title; any other name is
        // shown untrimmed inside the brackets.
        title.setText(sosName != null && !sosName.trim().isEmpty()
                ? "🚨 【" + sosName + "】 正在紧急求助！" : "🚨 您的守护对象正在紧急求助！");
        title.setTextSize(24);
        title.setTextColor(Color.WHITE);
        title.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        layout.addView(title);

        // 进入 App 查看告警详情
        Button viewBtn = new Button(this);
        viewBtn.setText("立即查看求助详情");
        viewBtn.setBackgroundColor(Color.WHITE);
        viewBtn.setTextColor(Color.parseColor("#0F172A"));
        viewBtn.setTextSize(16);
        viewBtn.setPadding(20, 20, 20, 20);
        viewBtn.setOnClickListener(v -> openAlertInApp());

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(0, 60, 0, 0);
        viewBtn.setLayoutParams(btnParams);
        layout.addView(viewBtn);

        return layout;
    }

    private void openAlertInApp() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("is_sos_alert", true);
        // MainActivity reads is_sos_alert in loadPage, which runs from both onCreate and
        // onNewIntent. The alert therefore reaches the page whether a new instance starts or an
        // existing one receives this intent.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        // Finishing removes the alarm from the back stack, so pressing back does not return to it.
        finish();
    }
}
