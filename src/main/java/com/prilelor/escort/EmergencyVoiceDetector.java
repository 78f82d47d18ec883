package com.prilelor.escort;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Listens with SpeechRecognizer for emergency keywords and calls the listener with the keyword
 * heard, which ends the session. CrashDetector drives it while voice SOS is on: a lit screen with
 * the phone out of a pocket starts a session, screen-off ends it outside escort mode, escort mode
 * keeps it going with the screen off, and listening is suspended while the driving restriction
 * applies.
 */
public class EmergencyVoiceDetector {

    public interface OnKeywordListener {
        void onKeywordDetected(String keyword);
    }

    private static final String TAG = "EmergencyVoice";
    // 呼救口令
    private static final String[] EMERGENCY_KEYWORDS = {"救命", "救救我", "快报警", "help"};
    // The pocket test of CrashDetector: proximity close and the light dark.
    private static final float POCKET_PROXIMITY_MAX = 1.5f;
    private static final float POCKET_LUX_MAX = 3.0f;

    private final Context context;
    private final OnKeywordListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    // A session stays open while the driving restriction only suspends its recognizer.
    private volatile boolean sessionActive = false;
    private volatile boolean drivingHighSpeed = false;

    public EmergencyVoiceDetector(Context context, OnKeywordListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void onScreenTurnedOn(float proximityDistance, float lux) {
        boolean inPocket = proximityDistance < POCKET_PROXIMITY_MAX && lux < POCKET_LUX_MAX;
        if (!inPocket) startListeningSession();
    }

    public void onScreenTurnedOff() {
        stopListeningSession("熄屏");
    }

    public void setEscortMode(boolean active) {
        if (active) {
            startListeningSession();
        } else {
            // 恢复常规省电：熄屏时不再监听
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) stopListeningSession("护航模式关闭");
        }
    }

    public void setDrivingHighSpeed(boolean high) {
        drivingHighSpeed = high;
        if (high) {
            releaseRecognizer();
        } else if (sessionActive) {
            listen();
        }
    }

    public void stopListeningSession(String reason) {
        Log.i(TAG, "结束声控监听: " + reason);
        sessionActive = false;
        releaseRecognizer();
    }

    private void startListeningSession() {
        sessionActive = true;
        listen();
    }

    /**
     * SpeechRecognizer must be used on the main thread; callers may be on any thread.
     */
    private void listen() {
        mainHandler.post(() -> {
            if (!sessionActive || drivingHighSpeed) return;
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                recognizer.setRecognitionListener(recognitionListener);
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            recognizer.startListening(intent);
        });
    }

    private void releaseRecognizer() {
        mainHandler.post(() -> {
            if (recognizer != null) {
                recognizer.destroy();
                recognizer = null;
            }
        });
    }

    private final RecognitionListener recognitionListener = new RecognitionListener() {
        @Override
        public void onResults(Bundle results) {
            ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (texts != null) {
                for (String text : texts) {
                    for (String keyword : EMERGENCY_KEYWORDS) {
                        if (text.toLowerCase(Locale.ROOT).contains(keyword)) {
                            stopListeningSession("识别到呼救口令: " + keyword);
                            listener.onKeywordDetected(keyword);
                            return;
                        }
                    }
                }
            }
            // 未识别到口令时继续下一轮监听
            listen();
        }

        @Override
        public void onError(int error) {
            // Silence ends a round without a result; other errors end listening until restarted.
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) listen();
        }

        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onPartialResults(Bundle partialResults) {}
        @Override public void onEvent(int eventType, Bundle params) {}
    };
}
