/*
 * Detects vehicle crashes and, when enabled, sudden falls on foot from the phone's motion, light,
 * proximity, pressure and step sensors, and reports a confirmed event through OnCrashListener.
 * onSensorChanged is the hub: light and proximity readings update the pocket state, step events
 * feed walking rhythm, pressure samples watch for an airbag spike, gyroscope samples store the
 * rotation rate, and each accelerometer sample fills a 128-slot ring buffer, runs dead reckoning
 * and then tests six crash tracks and the fall path. A candidate starts a delayed runnable on the
 * main looper that weighs motion, steps, GPS speed and tilt gathered during the wait before
 * confirmAndTriggerAlarm posts the listener call. updateSpeed supplies GPS speed and also drives a
 * hysteresis state that tells the voice detector when the user is driving fast. start must run
 * before any detection, and stop unregisters everything, cancels pending arbitration and releases
 * the wake lock.
 */
package com.prilelor.escort;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered as the listener for every sensor it uses, so all readings arrive through
 * onSensorChanged; its fields are shared between sensor callbacks, the power/screen receiver, GPS
 * updates and runnables posted to mainHandler, which is why the flags read across those paths are
 * volatile.
 */
public class CrashDetector implements SensorEventListener {

    private static final String TAG = "CrashDetector";
    /**
     * The demo track counts a sample as free fall when the accelerometer magnitude, in m/s², is at
     * or below this value, and accepts a fall lasting 340 to 650 ms before looking for a landing.
     */
    private static final float FREE_FALL_G_THRESHOLD = 3.2f;
    private static final long MIN_FREE_FALL_MS = 340;
    private static final long MAX_FREE_FALL_MS = 650;
    /**
     * Flight window of the e-bike track: a low-magnitude spell that starts while riding at
     * moderate speed must last 280 to 850 ms to open a landing window.
     */
    private static final float EBIKE_FREE_FALL_G = 3.2f;
    private static final long EBIKE_MIN_FLIGHT_MS = 280;
    private static final long EBIKE_MAX_FLIGHT_MS = 850;
    /**
     * Every impact threshold here is compared with the raw accelerometer magnitude in m/s², not in
     * multiples of gravity; 77.5 is about 7.9 times STANDARD_GRAVITY.
     */
    private static final float HIGH_SPEED_IMPACT_G = 77.5f;
    private static final float HIGH_SPEED_DELTA_V = 8.2f;
    private static final float HIGH_SPEED_GYRO_MIN = 3.2f;
    /**
     * Thresholds for the track that fires when the vehicle is stopped or slow after recent
     * cruising; a pocketed phone uses TRACK3_IMPACT_G_POCKET (64) instead of the hard-mount value.
     */
    private static final float TRACK3_IMPACT_G_HARD = 76.5f;
    private static final float TRACK3_DELTA_V = 7.4f;
    private static final float TRACK3_GYRO_MIN = 2.8f;
    /**
     * Pocket mid-speed track: needs a pocketed phone, moderate but not high speed, and at least
     * this delta-V and impact magnitude.
     */
    private static final float POCKET_MID_SPEED_DELTA_V = 5.2f;
    private static final float POCKET_MID_SPEED_IMPACT_G = 58.0f;
    private static final float TRACK3_IMPACT_G_POCKET = 64.0f;
    /**
     * Fall path timing: 3.5 s to settle and check posture, a 1.5 s gap after the spoken prompt,
     * then 12 s that must stay still; STROKE_FALL_MIN_DELTA_V is the default delta-V the fall
     * detector needs at impact.
     */
    private static final float STROKE_FALL_MIN_DELTA_V = 1.35f;
    private static final long STROKE_FALL_VOICE_BUFFER_MS = 1500L;
    private static final long STROKE_FALL_SETTLE_VERIFY_MS = 3500L;
    private static final long STROKE_FALL_STILLNESS_MS = 12000L;
    /**
     * How long after the last qualifying high or moderate speed fix the tracks still treat the
     * phone as travelling at that speed.
     */
    private static final long HIGH_SPEED_WINDOW_MS = 10_000;
    private static final float ROLLOVER_GYRO_THRESHOLD = 6.0f;
    private static final float ROLLOVER_IMPACT_THRESHOLD = 58.0f;
    private static final long MID_SPEED_RIDING_WINDOW_MS = 8_000L;
    /**
     * Dead reckoning runs for at most this long after the last GPS fix; after that the cruising
     * state is dropped and the estimate cleared.
     */
    private static final long GPS_DEAD_RECKONING_TIMEOUT_MS = 40_000L;
    private static final long POST_CRASH_ARBITRATION_MS = 12_000;
    /**
     * Speeds in m/s; two consecutive fixes at or above each one refresh lastHighSpeedTimestamp or
     * lastModerateSpeedTimestamp.
     */
    private static final float HIGH_SPEED_CRUISING_MPS = 20.83f;
    private static final float MODERATE_SPEED_CRUISING_MPS = 8.33f;

    /**
     * During dead reckoning, a filtered horizontal deceleration inside this band counts as
     * braking; outside it the estimate drops by the fixed coasting rate of 0.35 m/s² instead.
     */
    private static final float BRAKE_DECEL_MIN_MPS2 = 1.2f;
    private static final float BRAKE_DECEL_MAX_MPS2 = 5.5f;
    private static final float COASTING_ROLLING_DECEL_MPS2 = 0.35f;
    /**
     * The stopped-vehicle track fires only within 90 s of the last moderate-speed timestamp.
     */
    private static final long TRACK3_PRE_STOP_MAX_MS = 90_000L;
    private static final float STROKE_MAX_SPEED_MPS = 2.2f;
    /**
     * Any GPS speed at or above this refreshes lastVehicleMovingTimestamp, which blocks the fall
     * path for 15 s.
     */
    private static final float VEHICLE_MOVING_COOLDOWN_MPS = 4.16f;
    private static final float CUSHION_IMPACT_THRESHOLD = 18.0f;
    /**
     * A pressure rise of at least 4 hPa over the baseline, seen while moving, marks an airbag; a
     * sample of at least 65 m/s² within 3 s then confirms the crash.
     */
    private static final float AIRBAG_PRESSURE_SPIKE_HPA = 4.0f;
    private static final float AIRBAG_ACCOMPANY_G = 65.0f;
    private static final long PRESSURE_WINDOW_MS = 100;
    private static final long HOVER_READY_DURATION_MS = 3000;
    public static final float STANDARD_GRAVITY = 9.80665f;

    /**
     * The capacity must stay a power of two because indices wrap with BUFFER_MASK; the mask also
     * wraps negative offsets, so (0 - 1) & 127 gives 127.
     */
    private static final int BUFFER_CAPACITY = 128;
    private static final int BUFFER_MASK = BUFFER_CAPACITY - 1;

    private final Context context;
    private final OnCrashListener listener;
    private SensorManager sensorManager;
    private PowerManager powerManager;
    private Vibrator vibrator;
    private EmergencyVoiceDetector voiceDetector;

    private Sensor accelerometer;
    private Sensor gyroscope;
    private Sensor barometer;
    private Sensor stepDetector;
    private Sensor lightSensor;
    private Sensor proximitySensor;
    /**
     * Partial wake lock held from start to stop so sensor delivery continues with the screen off.
     */
    private PowerManager.WakeLock wakeLock;

    private long lastStepTimestamp = 0L;
    private volatile int recentStepCount = 0;
    private long lastStepIntervalMs = 0;
    /**
     * Set after two consecutive moderate-speed fixes and cleared below 1 m/s; dead reckoning only
     * runs while this is true and the vehicle has not been marked as stopped.
     */
    private boolean isCruisingBeforeGpsLost = false;
    private int continuousBrakingFrames = 0;
    private boolean isVehicleBrakedToStop = false;
    /**
     * Speed estimate used once GPS is more than 3.5 s old; reset to each fresh GPS speed and
     * reduced by measured or coasting deceleration between fixes.
     */
    private float deadReckoningSpeedMps = 0.0f;
    private long lastDeadReckoningCalcTimeMs = 0;
    private float filteredHorizDecel = 0.0f;

    /**
     * Set by updateCarriedMountState after 2.5 s of dark and near-proximity readings, and cleared
     * at once by external power, an interactive screen or rolling vibration at speed.
     */
    private volatile boolean isPocketCarried = false;
    /**
     * Start values read as bright and far so the phone counts as not pocketed until real light and
     * proximity readings arrive.
     */
    private float currentLux = 100f;
    private float currentProximityDistance = 10f;
    private float proximityMaxRange = 5.0f;
    /**
     * Root-mean-square spread of the last 16 accelerometer magnitudes; high values mean road or
     * ride vibration.
     */
    private float rollingVibrationEnergy = 0.0f;
    private volatile boolean isExternalPowerConnected = false;

    /**
     * Keeps the power and screen flags current; ACTION_BATTERY_CHANGED is a sticky broadcast, so
     * its plug state also arrives as soon as the receiver is registered.
     */
    private final BroadcastReceiver powerConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                isExternalPowerConnected = true;
                // A charging cable means the phone is mounted, so the pocket state is cleared
                // straight away rather than waiting for light readings.
                isPocketCarried = false;
                Log.d(TAG, "🔌 [硬件感知] 外接电源已连接，强制锁定为车架硬连接工况");
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                isExternalPowerConnected = false;
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // The -1 default matches none of the plug types, so a missing extra reads as
                // unplugged.
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                isExternalPowerConnected = (plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                                           plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                                           plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // 屏幕熄灭后重新亮屏时，立即进行一次语音驾驶时速窗口 TTL 清理对齐
                checkVoiceSpeedTimeout(System.currentTimeMillis());
                // The voice detector gets the latest proximity and lux on screen-on so it can
                // judge how the phone is held.
                if (isVoiceSosEnabled && voiceDetector != null) {
                    voiceDetector.onScreenTurnedOn(currentProximityDistance, currentLux);
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // In escort mode the voice detector is kept listening with the screen off, so
                // screen-off is passed on only outside escort mode.
                if (!isEscortModeActive && voiceDetector != null) {
                    voiceDetector.onScreenTurnedOff();
                }
            }
        }
    };

    /**
     * Landing magnitude for the e-bike track when pocketed, lower than the 52 m/s² used for a
     * mounted phone.
     */
    private static final float POCKET_LANDING_G = 45.0f;
    private static final long POCKET_ENTER_DEBOUNCE_MS = 2500;
    /**
     * A rotation rate at or above 10 rad/s is treated as a dropped phone spinning, which blocks
     * the high-speed, pocket mid-speed and stopped-vehicle tracks and caps the e-bike landing.
     */
    private static final float PHONE_DROP_MAX_GYRO_RAD = 10.0f;

    private long pocketConditionStartTimeMs = 0L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long ebikeFlightStartTime = 0;
    private boolean isEbikeInFlight = false;
    /**
     * Time the e-bike flight ended with a valid length; 0 means no landing window is open, and the
     * track accepts a landing only within 200 ms of it.
     */
    private long ebikeLandingWindowMs = 0;
    /**
     * Light level when the fall check started, compared after the settle wait to spot the phone
     * slipping out of a pocket into light.
     */
    private float luxAtFallCrash = 100f;

    private long lastHeartbeatLogMs = 0L;
    private long lastFallDebugLogMs = 0L;
    /**
     * A single worker thread keeps log-file appends in order and off the sensor thread.
     */
    private final ExecutorService debugLogExecutor = Executors.newSingleThreadExecutor();

    private TextToSpeech debugFallTts = null;
    private volatile boolean isDebugTtsReady = false;

    public static boolean ENABLE_DEMO_TRACK = false;

    /**
     * Guards the voice speed state below, which is written from updateSpeed, the screen-on
     * receiver and the accelerometer path; voice detector calls are made after the lock is
     * released.
     */
    private final Object voiceSpeedLock = new Object();
    private volatile boolean isVoiceDrivingHighSpeed = false;
    private long lastValidVoiceSpeedTimeMs = 0L;
    private long voiceHighSpeedStartTimeMs = 0L;
    private int voiceHighSpeedFixes = 0;
    private long voiceLowSpeedStartTimeMs = 0L;

    /**
     * Hysteresis for the voice detector: entering needs speed at or above 9.17 m/s on two fixes
     * spanning at least 3 s; leaving needs 5 s at or below 5.56 m/s, one fix under 1 m/s, or 15 s
     * with no valid fix.
     */
    private static final float VOICE_SUSPEND_ENTER_MPS = 9.17f;
    private static final long VOICE_SUSPEND_ENTER_HOLD_MS = 3_000L;
    private static final float VOICE_SUSPEND_EXIT_MPS = 5.56f;
    private static final long VOICE_SUSPEND_EXIT_HOLD_MS = 5_000L;
    private static final long VOICE_GPS_TTL_TIMEOUT_MS = 15_000L;

    private volatile float currentSpeedMps = 0.0f;
    private float speedBeforeCrashMps = 0.0f;
    private volatile long lastSpeedUpdateTime = 0L;

    private long lastHighSpeedTimestamp = 0L;
    private long lastModerateSpeedTimestamp = 0L;
    private int consecutiveHighFixes = 0;
    private int consecutiveModerateFixes = 0;
    /**
     * Set on every alarm and user interaction; accelerometer samples within 30 s of it skip all
     * crash and fall checks.
     */
    private volatile long lastTriggerTimestamp = 0L;

    /**
     * Parallel ring arrays, one slot per accelerometer sample; ringHead is the newest slot and
     * ringCount grows to 128 and then stays there.
     */
    private final long[] ringTimestampNs = new long[BUFFER_CAPACITY];
    private final float[] ringAx = new float[BUFFER_CAPACITY];
    private final float[] ringAy = new float[BUFFER_CAPACITY];
    private final float[] ringAz = new float[BUFFER_CAPACITY];
    private final float[] ringNetG = new float[BUFFER_CAPACITY];
    private final float[] ringGyroOmega = new float[BUFFER_CAPACITY];
    private int ringHead = 0;
    private int ringCount = 0;

    private boolean isInImpactPulse = false;
    private long pulseRiseTimeNs = 0;
    private long pulseDurationMs = 0;
    /**
     * Counters of consecutive samples at or above 40 and 45 m/s²; they reset only below 18 and 20,
     * so samples in between neither add nor reset.
     */
    private int continuousHighFrames = 0;
    private int continuousCarHighFrames = 0;

    private float latestNetG = 9.8f;
    private float latestAx = 0.0f;
    private float latestAy = 0.0f;
    private float latestAz = 9.8f;
    private float latestGyroRate = 0.0f;

    /**
     * Reference gravity vector learned while the phone is still and rescaled to STANDARD_GRAVITY;
     * delta-V, dead reckoning and tilt are all measured against it, and none of them work until
     * hasPreStaticAttitude is set.
     */
    private float preStaticAx = 0.0f;
    private float preStaticAy = 0.0f;
    private float preStaticAz = STANDARD_GRAVITY;
    private boolean hasPreStaticAttitude = false;

    private volatile boolean isVerifyingPostCrash = false;
    /**
     * Score of signs of conscious movement gathered during arbitration from steps, gyroscope,
     * accelerometer deviation and the surface detector; the crash runnable needs fewer than 5 and
     * the fall runnable fewer than 35 to alarm.
     */
    private volatile int postCrashMotionEvents = 0;
    private volatile long postCrashStartTimeMs = 0L;
    private float postCrashPeakSpeedMps = 0.0f;
    private int postCrashStepSnapshot = 0;
    private boolean wasPocketCarriedAtCrash = false;
    private float crashPeakNetG = 0.0f;
    private float crashDeltaV = 0.0f;
    private boolean isMidSpeedPocketCrashEvent = false;
    /**
     * The single pending arbitration stage; each new stage replaces it, so removeCallbacks on this
     * field cancels whichever stage is waiting.
     */
    private Runnable postCrashArbitrationRunnable = null;

    private boolean isRunning = false;
    private float baselinePressureHpa = 0.0f;
    private long lastPressureSampleTimeMs = 0;
    private volatile boolean isAirbagDeployed = false;
    private long airbagTriggerTimestamp = 0;
    private long hoverStartTime = 0;
    private long hoverArmedTime = 0;
    private boolean isHoverArmed = false;
    private boolean isFreeFalling = false;
    private long freeFallStartTime = 0;
    private long landingWindowStartMs = 0;

    private final VitalMicroMotionDetector vitalDetector = new VitalMicroMotionDetector();
    
    private volatile boolean isSeniorFallModeEnabled = false;
    private final SeniorFallDetector fallDetector = new SeniorFallDetector();
    private volatile boolean isSeniorFallVerifying = false;
    private long lastVehicleMovingTimestamp = 0L;
    private long lastValidWalkingTimestamp = 0L;
    private int rhythmicWalkSteps = 0;
    /**
     * Steps counted during fall arbitration with intervals of 260 to 1800 ms; two before the
     * posture check or three during the stillness window cancel the fall.
     */
    private volatile int strokeArbitrationSteps = 0;

    private boolean isVoiceSosEnabled = true;
    private volatile boolean isEscortModeActive = false;

    /**
     * Logs at once and then appends a timestamped line to fall_debug.log in the app's external
     * files directory on the worker thread; write errors are dropped, and nothing is written when
     * that directory is unavailable.
     */
    private void logFallDebug(String msg) {
        Log.e("NEBULA_DEBUG", "[NEBULA_FALL] " + msg);
        debugLogExecutor.execute(() -> {
            try {
                File dir = context.getExternalFilesDir(null);
                if (dir != null) {
                    File logFile = new File(dir, "fall_debug.log");
                    String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
                    try (FileWriter writer = new FileWriter(logFile, true)) {
                        writer.write(time + " | " + msg + "\n");
                    }
                }
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Creates the speech engine on the main thread; isDebugTtsReady turns true only after the
     * engine reports SUCCESS, so prompts spoken earlier are skipped.
     */
    private void initDebugFallTts() {
        mainHandler.post(() -> {
            try {
                if (debugFallTts == null) {
                    debugFallTts = new TextToSpeech(context, status -> {
                        if (status == TextToSpeech.SUCCESS) {
                            if (debugFallTts != null) {
                                debugFallTts.setLanguage(Locale.CHINESE);
                                debugFallTts.setSpeechRate(1.05f);
                                isDebugTtsReady = true;
                            }
                        }
                    });
                }
            } catch (Throwable ignored) {}
        });
    }

    // TTS 语音提示，在跌倒姿态验收通过后播报
    private void speakDebugFallPrompt(String message) {
        // Speaks on the alarm stream so it is heard at alarm volume, and QUEUE_FLUSH drops any
        // earlier prompt still queued.
        mainHandler.post(() -> {
            try {
                if (debugFallTts != null && isDebugTtsReady) {
                    Bundle params = new Bundle();
                    params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM);
                    debugFallTts.speak(message, TextToSpeech.QUEUE_FLUSH, params, "fall_detect_" + System.currentTimeMillis());
                }
            } catch (Throwable ignored) {}
        });
    }

    /**
     * The flag is cleared before the posted shutdown so any prompt posted earlier finds the engine
     * not ready and skips it.
     */
    private void releaseDebugFallTts() {
        isDebugTtsReady = false;
        mainHandler.post(() -> {
            try {
                if (debugFallTts != null) {
                    debugFallTts.stop();
                    debugFallTts.shutdown();
                    debugFallTts = null;
                }
            } catch (Throwable ignored) {}
        });
    }

    private static final boolean DEBUG_FALL_VIBRATE = false;
    private static final boolean DEBUG_ALLOW_USB_FALL = false;
    private static final boolean DEBUG_BYPASS_POCKET_CHECK = false;
    private static final boolean DEBUG_FALL_VOICE_PROMPT = true;

    private void debugVibrate(long[] pattern) {
    }

    /**
     * Only logs the request; detection chooses among its tracks from sensor and speed data, and
     * getVehicleMode reports "auto" in every case.
     */
    public synchronized void setVehicleMode(String mode) {
        Log.i(TAG, "ℹ️ 当前已启用无感自适应统一五轨模型，忽略手动座驾切换: " + mode);
    }

    public String getVehicleMode() {
        return "auto";
    }

    /**
     * Changes only the in-memory flag, whose start value the constructor reads from preferences;
     * turning it off resets the fall detector and cancels a pending fall stage, while a crash
     * arbitration already running is left alone.
     */
    public synchronized void setSeniorFallMode(boolean enabled) {
        this.isSeniorFallModeEnabled = enabled;
        if (!enabled) {
            fallDetector.reset();
            if (isSeniorFallVerifying) {
                if (postCrashArbitrationRunnable != null) {
                    mainHandler.removeCallbacks(postCrashArbitrationRunnable);
                    postCrashArbitrationRunnable = null;
                    isVerifyingPostCrash = false;
                    isSeniorFallVerifying = false;
                }
            }
        }
        Log.i(TAG, "🩺 跌倒失能守护开关已" + (enabled ? "【开启】" : "【关闭】"));
    }

    public boolean isSeniorFallModeEnabled() {
        return isSeniorFallModeEnabled;
    }

    public synchronized void setTripleKnockEnabled(boolean enabled) {
        setVoiceSosEnabled(enabled);
    }

    /**
     * Turning voice SOS off stops any listening session at once; turning it on starts nothing
     * here, and the detector is next told of escort mode or screen-on events only while the flag
     * is on.
     */
    public synchronized void setVoiceSosEnabled(boolean enabled) {
        this.isVoiceSosEnabled = enabled;
        if (!enabled && voiceDetector != null) {
            voiceDetector.stopListeningSession("声控模式手动关闭");
        }
        Log.i(TAG, "🩺 急病声控求救模式已" + (enabled ? "【开启】" : "【关闭】"));
    }

    public boolean isTripleKnockEnabled() {
        return isVoiceSosEnabled;
    }

    public boolean isVoiceSosEnabled() {
        return isVoiceSosEnabled;
    }

    /**
     * Receives the alarm label; confirmed alarms reach it through mainHandler, while the demo
     * track calls it straight from the sensor callback.
     */
    public interface OnCrashListener {
        void onCrashDetected(String message);
    }

    /**
     * Keeps the application context so the detector does not hold on to the caller's context;
     * missing sensors stay null and are skipped by start.
     */
    public CrashDetector(Context context, OnCrashListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        try {
            this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Exception ignored) {}
        // A recognised voice keyword goes straight to confirmAndTriggerAlarm with no arbitration
        // wait.
        this.voiceDetector = new EmergencyVoiceDetector(this.context, keyword -> {
            confirmAndTriggerAlarm("【紧急求助】");
        });
        if (this.sensorManager != null) {
            this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            this.gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            this.barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            this.stepDetector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            this.lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            this.proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (this.proximitySensor != null) {
                this.proximityMaxRange = this.proximitySensor.getMaximumRange();
            }
        }
        try {
            // The fall guard starts disabled if the preference is missing or cannot be read.
            this.isSeniorFallModeEnabled = this.context.getSharedPreferences("NebulaPrefs", Context.MODE_PRIVATE).getBoolean("nebula_senior_fall_enabled", false);
        } catch (Exception ignored) {
            this.isSeniorFallModeEnabled = false;
        }
        // Wraps the process-wide uncaught-exception handler to log the crashing thread and stack,
        // then hands on to the previous handler; each new instance adds another wrap.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Log.e("NEBULA_DEBUG", "💥 [致命闪退捕获] 线程=" + thread.getName() + "\n" + android.util.Log.getStackTraceString(throwable));
            if (defaultHandler != null) defaultHandler.uncaughtException(thread, throwable);
        });
        Log.i(TAG, "🛡️ CrashDetector 初始化就绪（全场景无感自适应统一五轨模型已常驻激活）");
    }

    public boolean isEscortModeActive() {
        return isEscortModeActive;
    }

    /**
     * Escort mode is passed to the voice detector only while voice SOS is enabled; the screen-off
     * handler also reads the flag.
     */
    public synchronized void setEscortMode(boolean active) {
        this.isEscortModeActive = active;
        if (isVoiceSosEnabled && voiceDetector != null) {
            voiceDetector.setEscortMode(active);
        }
        Log.e("NEBULA_DEBUG", "🛡️ [高敏预警] 声控常驻状态: " + (active ? "【开启黑屏监听】" : "【恢复常规省电】"));
    }

    /**
     * Does nothing on a second call or without a sensor manager; the wake lock is not reference
     * counted, so the single release in stop undoes it however often acquire ran.
     */
    public synchronized void start() {
        if (isRunning) return;
        if (sensorManager == null) return;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NebulaEscort:CrashDetectorLock");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
                Log.i(TAG, "⚡ 获取 PARTIAL_WAKE_LOCK，闭屏长效守护就绪");
            }
        } catch (Exception e) {
            Log.e(TAG, "⚠️ 申请 WakeLock 失败: " + e.getMessage());
        }
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            ContextCompat.registerReceiver(context, powerConnectionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Throwable t) {
            Log.e("NEBULA_DEBUG", "⚠️ 注册电源/屏幕状态监听失败: " + t.getMessage());
        }
        boolean accOk = false;
        if (accelerometer != null) accOk = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        boolean gyroOk = false;
        if (gyroscope != null) gyroOk = sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        // The fastest rate can throw SecurityException on Android versions that require the
        // high-sampling-rate permission, so the barometer then falls back to the game rate.
        if (barometer != null) {
            try {
                sensorManager.registerListener(this, barometer, SensorManager.SENSOR_DELAY_FASTEST);
            } catch (SecurityException e) {
                sensorManager.registerListener(this, barometer, SensorManager.SENSOR_DELAY_GAME);
            }
        }
        Log.e("NEBULA_DEBUG", "📡 [碰撞引擎传感器挂载] 加速度计=" + accOk + ", 陀螺仪=" + gyroOk + ", 光感=" + (lightSensor != null) + ", 距离=" + (proximitySensor != null));
        if (stepDetector != null) {
            // ACTIVITY_RECOGNITION is a runtime permission from API 29; without it the step
            // detector is not registered, so every step-based check sees no steps.
            boolean hasPermission = Build.VERSION.SDK_INT < 29 || ContextCompat.checkSelfPermission(context, "android.permission.ACTIVITY_RECOGNITION") == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                sensorManager.registerListener(this, stepDetector, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        if (lightSensor != null) sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        if (proximitySensor != null) sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        initDebugFallTts();
        isRunning = true;
    }

    /**
     * Undoes start in full: receiver, sensors, voice session, speech engine, pending arbitration
     * and wake lock, and clears both verification flags so a later start begins fresh.
     */
    public synchronized void stop() {
        if (!isRunning || sensorManager == null) return;
        try {
            context.unregisterReceiver(powerConnectionReceiver);
        } catch (Exception ignored) {}
        sensorManager.unregisterListener(this);
        if (voiceDetector != null) voiceDetector.stopListeningSession("系统停止");
        releaseDebugFallTts();
        fallDetector.reset();
        if (postCrashArbitrationRunnable != null) {
            mainHandler.removeCallbacks(postCrashArbitrationRunnable);
            postCrashArbitrationRunnable = null;
        }
        isVerifyingPostCrash = false;
        isSeniorFallVerifying = false;
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception ignored) {}
        isRunning = false;
    }

    /**
     * Voice speed state is updated first with its own looser accuracy limit of 25 m; crash speed
     * needs quality level 1 and accuracy in (0, 18] m, so a fix with 20 m accuracy moves the voice
     * state but not currentSpeedMps.
     */
    public void updateSpeed(float speedMps, float accuracyM, int locationQualityLevel) {
        long now = System.currentTimeMillis();
        updateVoiceDrivingSpeedState(speedMps, accuracyM, locationQualityLevel, now);
        if (locationQualityLevel != 1) return;
        if (accuracyM <= 0.0f || accuracyM > 18.0f) return;
        if (speedMps < 0.0f) return;
        this.currentSpeedMps = speedMps;
        this.lastSpeedUpdateTime = now;
        // During crash arbitration the highest speed seen is kept; the stopped-vehicle rule reads
        // it to tell real displacement from a phone dropped inside the car.
        if (isVerifyingPostCrash) {
            if (speedMps > this.postCrashPeakSpeedMps) {
                postCrashPeakSpeedMps = speedMps;
            }
        }
        if (speedMps >= VEHICLE_MOVING_COOLDOWN_MPS) this.lastVehicleMovingTimestamp = now;
        // Two consecutive fixes are needed so one noisy fix does not mark cruising; for example
        // 9.0 then 9.1 m/s sets the timestamp on the second, while 9.0, 7.0, 9.0 never does.
        if (speedMps >= MODERATE_SPEED_CRUISING_MPS) {
            consecutiveModerateFixes++;
            if (consecutiveModerateFixes >= 2) {
                lastModerateSpeedTimestamp = now;
                isCruisingBeforeGpsLost = true;
                isVehicleBrakedToStop = false;
                continuousBrakingFrames = 0;
                deadReckoningSpeedMps = speedMps;
                lastDeadReckoningCalcTimeMs = now;
            }
        } else {
            consecutiveModerateFixes = 0;
            deadReckoningSpeedMps = speedMps;
            // A fix under 1 m/s marks the vehicle as stopped, which keeps dead reckoning off until
            // two moderate fixes arrive again.
            if (speedMps < 1.0f) {
                isCruisingBeforeGpsLost = false;
                isVehicleBrakedToStop = true;
            }
        }
        if (speedMps >= HIGH_SPEED_CRUISING_MPS) {
            consecutiveHighFixes++;
            if (consecutiveHighFixes >= 2) lastHighSpeedTimestamp = now;
        } else {
            consecutiveHighFixes = 0;
        }
    }

    /**
     * Convenience forms that assume quality level 1, and 10 m accuracy when none is given.
     */
    public void updateSpeed(float speedMps, float accuracyM) { updateSpeed(speedMps, accuracyM, 1); }
    public void updateSpeed(float speedMps) { updateSpeed(speedMps, 10.0f, 1); }

    /**
     * Enter trace: fixes of 10 m/s at 0 ms and 3000 ms give two fixes spanning 3 s, so the second
     * one switches high speed on; any fix under 9.17 m/s before that restarts the count.
     */
    private void updateVoiceDrivingSpeedState(float speedMps, float accuracyM, int locationQualityLevel, long now) {
        if (locationQualityLevel != 1) return;
        if (accuracyM <= 0.0f || accuracyM > 25.0f) return;
        if (speedMps < 0.0f) return;
        boolean shouldNotify = false;
        boolean finalHighSpeedState = false;
        synchronized (voiceSpeedLock) {
            lastValidVoiceSpeedTimeMs = now;
            if (!isVoiceDrivingHighSpeed) {
                if (speedMps >= VOICE_SUSPEND_ENTER_MPS) {
                    if (voiceHighSpeedStartTimeMs == 0L) {
                        voiceHighSpeedStartTimeMs = now;
                        voiceHighSpeedFixes = 1;
                    } else {
                        voiceHighSpeedFixes++;
                    }
                    if (voiceHighSpeedFixes >= 2 && (now - voiceHighSpeedStartTimeMs >= VOICE_SUSPEND_ENTER_HOLD_MS)) {
                        isVoiceDrivingHighSpeed = true;
                        shouldNotify = true;
                        finalHighSpeedState = true;
                        voiceLowSpeedStartTimeMs = 0L;
                    }
                } else {
                    voiceHighSpeedStartTimeMs = 0L;
                    voiceHighSpeedFixes = 0;
                }
            } else {
                // A fix under 1 m/s ends the high-speed state at once without waiting for the exit
                // hold.
                if (speedMps < 1.0f) {
                    isVoiceDrivingHighSpeed = false;
                    shouldNotify = true;
                    finalHighSpeedState = false;
                    voiceHighSpeedStartTimeMs = 0L;
                    voiceHighSpeedFixes = 0;
                    voiceLowSpeedStartTimeMs = 0L;
                } else if (speedMps <= VOICE_SUSPEND_EXIT_MPS) {
                    if (voiceLowSpeedStartTimeMs == 0L) {
                        voiceLowSpeedStartTimeMs = now;
                    } else if (now - voiceLowSpeedStartTimeMs >= VOICE_SUSPEND_EXIT_HOLD_MS) {
                        isVoiceDrivingHighSpeed = false;
                        shouldNotify = true;
                        finalHighSpeedState = false;
                        voiceHighSpeedStartTimeMs = 0L;
                        voiceHighSpeedFixes = 0;
                        voiceLowSpeedStartTimeMs = 0L;
                    }
                } else {
                    voiceLowSpeedStartTimeMs = 0L;
                }
            }
        }
        if (shouldNotify && voiceDetector != null) {
            voiceDetector.setDrivingHighSpeed(finalHighSpeedState);
        }
    }

    /**
     * Clears the high-speed state when no valid voice fix has come for 15 s, so losing GPS does
     * not leave the voice detector restricted; it runs on every accelerometer sample and on
     * screen-on.
     */
    private void checkVoiceSpeedTimeout(long now) {
        boolean shouldClear = false;
        synchronized (voiceSpeedLock) {
            if (isVoiceDrivingHighSpeed && lastValidVoiceSpeedTimeMs > 0L) {
                if (now - lastValidVoiceSpeedTimeMs >= VOICE_GPS_TTL_TIMEOUT_MS) {
                    isVoiceDrivingHighSpeed = false;
                    shouldClear = true;
                    voiceHighSpeedStartTimeMs = 0L;
                    voiceHighSpeedFixes = 0;
                    voiceLowSpeedStartTimeMs = 0L;
                }
            }
        }
        if (shouldClear) {
            Log.i(TAG, "⏱️ [地库/隧道TTL解锁] 超过15秒未收到有效卫星定位，自动解除行车声控限制");
            if (voiceDetector != null) voiceDetector.setDrivingHighSpeed(false);
        }
    }

    /**
     * Called when dead reckoning decides the vehicle has stopped with no GPS; it returns without
     * notifying when the state was already off.
     */
    private void unlockVoiceDrivingSpeedImmediately(String reason) {
        synchronized (voiceSpeedLock) {
            if (isVoiceDrivingHighSpeed) {
                isVoiceDrivingHighSpeed = false;
                voiceHighSpeedStartTimeMs = 0L;
                voiceHighSpeedFixes = 0;
                voiceLowSpeedStartTimeMs = 0L;
            } else return;
        }
        Log.i(TAG, "🛑 [刹停秒级解锁] " + reason + "，立即恢复声控标准灵敏度");
        if (voiceDetector != null) voiceDetector.setDrivingHighSpeed(false);
    }

    private boolean isExternalPowerConnected() { return isExternalPowerConnected; }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * Checks run in a fixed order: external power, an interactive screen, then speed of at least
     * 2.78 m/s with vibration of at least 0.38 each clear the pocket state; otherwise near
     * proximity and darkness below 3 lux must both hold for 2.5 s.
     */
    private void updateCarriedMountState() {
        long now = System.currentTimeMillis();
        if (isExternalPowerConnected()) {
            isPocketCarried = false;
            pocketConditionStartTimeMs = 0L;
            return;
        }
        if (powerManager != null && powerManager.isInteractive()) {
            isPocketCarried = false;
            pocketConditionStartTimeMs = 0L;
            return;
        }
        if (currentSpeedMps >= 2.78f && rollingVibrationEnergy >= 0.38f) {
            isPocketCarried = false;
            pocketConditionStartTimeMs = 0L;
            return;
        }
        boolean isClosedByProximity = false;
        // Readings under 1.5 count as near on any sensor; otherwise the limit is the smaller of 2
        // and 35% of the sensor's maximum range, so a range of 5 gives 1.75 and a reading of 1.6
        // counts as near.
        if (currentProximityDistance < 1.5f) {
            isClosedByProximity = true;
        } else if (proximityMaxRange > 0.0f) {
            isClosedByProximity = currentProximityDistance < Math.min(2.0f, proximityMaxRange * 0.35f);
        }
        boolean isDark = currentLux < 3.0f;
        boolean conditionMatched = isClosedByProximity && isDark;
        // Runs only on light and proximity events, so the 2.5 s wait completes at the first such
        // event after it passes, not on a timer.
        if (conditionMatched) {
            if (pocketConditionStartTimeMs == 0L) {
                pocketConditionStartTimeMs = now;
            } else if (now - pocketConditionStartTimeMs >= POCKET_ENTER_DEBOUNCE_MS) {
                isPocketCarried = true;
            }
        } else {
            pocketConditionStartTimeMs = 0L;
            isPocketCarried = false;
        }
    }

    /**
     * Dispatches by sensor type; every non-accelerometer branch returns early, so only
     * accelerometer samples reach dead reckoning, the crash tracks and the fall path.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            currentLux = event.values[0];
            updateCarriedMountState();
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            currentProximityDistance = event.values[0];
            updateCarriedMountState();
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            // For 2 s after a crash candidate, step events are dropped as jolts from the impact
            // rather than walking.
            if (isVerifyingPostCrash && now - postCrashStartTimeMs < 2000L) {
                Log.d(TAG, "👟 彻底屏蔽触地瞬间 2.0 秒内机械余震引发的假步数脉冲");
                return;
            }
            // Uses GPS speed when the last fix is under 3.5 s old, otherwise the dead-reckoning
            // estimate; at 2.5 m/s or more steps are taken as vehicle vibration and the walking
            // rhythm is reset.
            float effectiveSpeed = (now - lastSpeedUpdateTime < 3500L) ? currentSpeedMps : deadReckoningSpeedMps;
            if (effectiveSpeed >= 2.5f) {
                rhythmicWalkSteps = 0;
                return;
            }
            // lastStepTimestamp starts at 0, so the first step gives a huge interval and both
            // counters restart at 1.
            long diff = now - lastStepTimestamp;
            lastStepIntervalMs = diff;
            lastStepTimestamp = now;
            // Steps 320 to 1300 ms apart extend the rhythm, and the second such step marks recent
            // walking; for example intervals of 600 ms then 650 ms set lastValidWalkingTimestamp
            // on the second step.
            if (diff >= 320 && diff <= 1300) {
                rhythmicWalkSteps++;
                if (rhythmicWalkSteps >= 2) {
                    lastValidWalkingTimestamp = now;
                }
            } else {
                rhythmicWalkSteps = 1;
            }
            // Intervals of 260 to 1100 ms add to recentStepCount and intervals over 1300 ms
            // restart it at 1; anything else leaves it unchanged.
            if (diff >= 260 && diff <= 1100) {
                recentStepCount++;
            } else if (diff > 1300) {
                recentStepCount = 1;
            }
            // During crash arbitration each step adds 8 points, enough alone to pass the limit of
            // 5; during fall arbitration only steps 260 to 1800 ms apart count, at 4 points each.
            if (isVerifyingPostCrash) {
                if (!isSeniorFallVerifying) {
                    postCrashMotionEvents += 8;
                } else {
                    if (diff >= 260 && diff <= 1800) {
                        strokeArbitrationSteps++;
                        postCrashMotionEvents += 4;
                    }
                }
            }
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            float currP = event.values[0];
            // The first reading only seeds the baseline.
            if (baselinePressureHpa <= 0.0f) {
                baselinePressureHpa = currP;
                lastPressureSampleTimeMs = now;
                return;
            }
            // A sample arriving 100 ms or more after the last update is folded into the baseline
            // at 10% weight and not tested; only samples inside that gap are compared, so with a
            // baseline of 1000 hPa a reading of 1004.5 gives a rise of 4.5 and flags an airbag if
            // moving.
            if (now - lastPressureSampleTimeMs >= PRESSURE_WINDOW_MS) {
                baselinePressureHpa = (baselinePressureHpa * 0.9f) + (currP * 0.1f);
                lastPressureSampleTimeMs = now;
                return;
            }
            float pressDelta = currP - baselinePressureHpa;
            // Moving means a moderate-speed timestamp within 15 s or a current GPS speed at or
            // above the moderate value.
            boolean isMoving = (now - lastModerateSpeedTimestamp < 15000L) || (currentSpeedMps >= MODERATE_SPEED_CRUISING_MPS);
            if (pressDelta >= AIRBAG_PRESSURE_SPIKE_HPA && isMoving) {
                isAirbagDeployed = true;
                airbagTriggerTimestamp = now;
                Log.e(TAG, "🚨【气压突变】在动态行驶工况捕获到安全气囊起爆特征 ΔP = " + pressDelta + " hPa");
            }
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // The magnitude goes into the current head slot, and the next accelerometer sample
            // copies it forward, so each ring slot carries the most recent rotation rate.
            float omega = (float) Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
            latestGyroRate = omega;
            ringGyroOmega[ringHead] = omega;
            long observeWindow = isSeniorFallVerifying ? 5000L : 2000L;
            // After the observation wait (5 s for a fall, 2 s for a crash), moderate rotation
            // between 0.45 and 2.5 rad/s adds one point of conscious movement.
            if (isVerifyingPostCrash && (now - postCrashStartTimeMs >= observeWindow)) {
                if (omega > 0.45f && omega < 2.5f) postCrashMotionEvents += 1;
            }
            return;
        }
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

        long timestampNs = event.timestamp;
        latestAx = event.values[0];
        latestAy = event.values[1];
        latestAz = event.values[2];
        float netG = (float) Math.sqrt(latestAx * latestAx + latestAy * latestAy + latestAz * latestAz);
        latestNetG = netG;
        if ((now - lastHeartbeatLogMs) >= 3000L) {
            lastHeartbeatLogMs = now;
            Log.e("NEBULA_DEBUG", String.format("💓 [传感器心跳] netG=%.2f, gyro=%.2f, isPocket=%b (lux=%.1f, prox=%.1f), usb=%b", netG, latestGyroRate, isPocketCarried, currentLux, currentProximityDistance, isExternalPowerConnected));
        }
        if (isVerifyingPostCrash) {
            // After 1.8 s (crash) or 5 s (stroke), a deviation from 9.8 of 1.2–4.5 m/s² adds a
            // point, and a conscious-motion state adds 3. The crash check feeds the surface
            // detector only after its wait, so the impact stays out of its window.
            long observeWait = isSeniorFallVerifying ? 5000L : 1800L;
            boolean isPastObserveWait = now - postCrashStartTimeMs >= observeWait;
            VitalMicroMotionDetector.SurfaceState s = (isPastObserveWait || isSeniorFallVerifying)
                    ? vitalDetector.pushSample(timestampNs, netG) : vitalDetector.getLatestState();
            if (isPastObserveWait) {
                float deviation = netG - 9.8f;
                if (Math.abs(deviation) > 1.2f && Math.abs(deviation) < 4.5f) postCrashMotionEvents++;
                if (s == VitalMicroMotionDetector.SurfaceState.CONSCIOUS_MOTION) postCrashMotionEvents += 3;
            }
        }
        // Head advances first and the new sample is written into that slot; the gyro value is
        // copied from the previous slot because gyroscope events write into the old head.
        ringHead = (ringHead + 1) & BUFFER_MASK;
        ringTimestampNs[ringHead] = timestampNs;
        ringAx[ringHead] = latestAx;
        ringAy[ringHead] = latestAy;
        ringAz[ringHead] = latestAz;
        ringNetG[ringHead] = netG;
        ringGyroOmega[ringHead] = ringGyroOmega[(ringHead - 1) & BUFFER_MASK];
        if (ringCount < BUFFER_CAPACITY) ringCount++;
        // Runs before the tracks so the reference gravity reflects the newest still sample, and it
        // stays frozen during impacts and arbitration.
        trackStaticGravity(latestAx, latestAy, latestAz, netG);
        // Standard deviation of the newest 16 magnitudes; for example eight samples at 9.3 and
        // eight at 10.3 give a mean of 9.8 and an energy of 0.5.
        if (ringCount >= 16) {
            float sum = 0.0f;
            for (int i = 0; i < 16; i++) sum += ringNetG[(ringHead - i) & BUFFER_MASK];
            float mean = sum / 16.0f;
            float varSum = 0.0f;
            for (int i = 0; i < 16; i++) {
                float diff = ringNetG[(ringHead - i) & BUFFER_MASK] - mean;
                varSum += (diff * diff);
            }
            rollingVibrationEnergy = (float) Math.sqrt(varSum / 16.0f);
        }
        if (netG >= 40.0f) continuousHighFrames++;
        else if (netG < 18.0f) continuousHighFrames = 0;
        if (netG >= 45.0f) continuousCarHighFrames++;
        else if (netG < 20.0f) continuousCarHighFrames = 0;
        // Tracks rise and fall of pulses above 36 m/s²; while a pulse is open, trackStaticGravity
        // does not move the reference.
        updateImpactPulseTracking(timestampNs, netG, 36.0f);
        // Delta-V over the last 140 ms feeds the crash tracks; the fall path later uses a longer
        // 220 ms window.
        float deltaV = calculateTrueVectorialDeltaV(timestampNs, 140_000_000L);
        // GPS 丢失期间用水平减速度惯导推算车速
        if (now - lastSpeedUpdateTime >= 3500L) {
            if (isCruisingBeforeGpsLost && !isVehicleBrakedToStop) {
                if ((now - lastSpeedUpdateTime) <= GPS_DEAD_RECKONING_TIMEOUT_MS) {
                    // The time step is capped at 100 ms so a long gap between samples cannot wipe
                    // out the estimate in one step; the first step uses 20 ms.
                    long dtMs = Math.min(lastDeadReckoningCalcTimeMs > 0L ? (now - lastDeadReckoningCalcTimeMs) : 20L, 100L);
                    lastDeadReckoningCalcTimeMs = now;
                    float dt = dtMs / 1000.0f;
                    // Removes the reference gravity and then the component along it, leaving the
                    // acceleration in the horizontal plane; with reference (0, 0, 9.81) and a
                    // sample of (2, 0, 9.81) this gives 2 m/s².
                    float dx = latestAx - preStaticAx, dy = latestAy - preStaticAy, dz = latestAz - preStaticAz;
                    float nx = preStaticAx / STANDARD_GRAVITY, ny = preStaticAy / STANDARD_GRAVITY, nz = preStaticAz / STANDARD_GRAVITY;
                    float dot = dx * nx + dy * ny + dz * nz;
                    float hx = dx - nx * dot, hy = dy - ny * dot, hz = dz - nz * dot;
                    float instantHorizDecel = (float) Math.sqrt(hx * hx + hy * hy + hz * hz);
                    // Smoothed with 15% weight on each new sample so single bumps do not count as
                    // braking.
                    filteredHorizDecel = filteredHorizDecel * 0.85f + instantHorizDecel * 0.15f;
                    float decelMps2 = filteredHorizDecel;
                    // Braking needs a known reference, rotation under 0.35 rad/s and the smoothed
                    // value within 1.2 to 5.5 m/s²; otherwise the estimate decays at the coasting
                    // rate and the braking count eases down only when deceleration is under 0.6.
                    boolean isBrakingActive = hasPreStaticAttitude && latestGyroRate < 0.35f && (filteredHorizDecel >= BRAKE_DECEL_MIN_MPS2 && filteredHorizDecel <= BRAKE_DECEL_MAX_MPS2);
                    if (isBrakingActive) continuousBrakingFrames++;
                    else {
                        if (filteredHorizDecel < 0.6f && continuousBrakingFrames > 0) continuousBrakingFrames--;
                        decelMps2 = COASTING_ROLLING_DECEL_MPS2;
                    }
                    // Coasting from 15 m/s at 0.35 m/s² for the full 40 s lowers the estimate by
                    // 14 m/s to 1 m/s, which is under 1.5 and marks the vehicle as stopped.
                    deadReckoningSpeedMps = Math.max(0.0f, deadReckoningSpeedMps - decelMps2 * dt);
                    // 60 braking samples or an estimate under 1.5 m/s mark a stop, zero the
                    // estimate and end the voice high-speed state at once.
                    if (continuousBrakingFrames >= 60 || deadReckoningSpeedMps < 1.5f) {
                        isVehicleBrakedToStop = true;
                        deadReckoningSpeedMps = 0.0f;
                        filteredHorizDecel = 0.0f;
                        unlockVoiceDrivingSpeedImmediately("惯导检测到车辆在盲区内平稳刹停");
                        Log.i(TAG, "🚇 [隧道惯导识别] 估算车速归零或捕获到持续平缓制动，车辆在盲区内已停稳");
                    }
                    // While the estimate stays up, the speed timestamps keep the speed-gated
                    // tracks live through a GPS gap such as a tunnel.
                    if (!isVehicleBrakedToStop) {
                        if (deadReckoningSpeedMps >= MODERATE_SPEED_CRUISING_MPS) lastModerateSpeedTimestamp = now;
                        if (deadReckoningSpeedMps >= HIGH_SPEED_CRUISING_MPS) lastHighSpeedTimestamp = now;
                    }
                } else {
                    isCruisingBeforeGpsLost = false;
                    deadReckoningSpeedMps = 0.0f;
                    filteredHorizDecel = 0.0f;
                }
            }
        }
        checkVoiceSpeedTimeout(now);
        // Crash arbitration blocks new detections, while fall arbitration still lets the crash
        // tracks run so a crash can take over from a fall check.
        if (isVerifyingPostCrash && !isSeniorFallVerifying) return;
        if (now - lastTriggerTimestamp < 30_000L) return;
        // When the demo track is enabled it consumes free-fall and landing samples, and those
        // samples skip every other track.
        if (!isVerifyingPostCrash && checkDemoTrack(now, netG)) return;
        boolean wasHighSpeed = (now - lastHighSpeedTimestamp) < HIGH_SPEED_WINDOW_MS;
        boolean wasMidSpeed = (now - lastModerateSpeedTimestamp) < MID_SPEED_RIDING_WINDOW_MS;
        boolean isPhoneDropSpin = latestGyroRate >= PHONE_DROP_MAX_GYRO_RAD;

        // Low magnitude while riding at moderate speed opens an e-bike flight and returns, so no
        // other track runs during the flight.
        if (wasMidSpeed && netG <= EBIKE_FREE_FALL_G) {
            if (!isEbikeInFlight) {
                isEbikeInFlight = true;
                ebikeFlightStartTime = now;
            }
            return;
        } else if (isEbikeInFlight) {
            long flightMs = now - ebikeFlightStartTime;
            isEbikeInFlight = false;
            if (flightMs >= EBIKE_MIN_FLIGHT_MS && flightMs <= EBIKE_MAX_FLIGHT_MS) ebikeLandingWindowMs = now;
        }
        boolean eventHighSpeedFat = !isPhoneDropSpin && wasHighSpeed && netG >= HIGH_SPEED_IMPACT_G && deltaV >= HIGH_SPEED_DELTA_V && continuousCarHighFrames >= 6 && latestGyroRate >= HIGH_SPEED_GYRO_MIN;
        float ebikeLandingG = isPocketCarried ? POCKET_LANDING_G : 52.0f;
        // A pocketed phone needs 45 m/s² at landing and a mounted one 52, along with 1.5 to 10
        // rad/s rotation, delta-V of at least 4.8 m/s and three samples above 40; the window
        // closes once used.
        boolean eventEbikeLanding = ebikeLandingWindowMs > 0 && (now - ebikeLandingWindowMs) <= 200 && netG >= ebikeLandingG && latestGyroRate >= 1.5f && latestGyroRate < PHONE_DROP_MAX_GYRO_RAD && deltaV >= 4.8f && continuousHighFrames >= 3;
        if (eventEbikeLanding) ebikeLandingWindowMs = 0;
        boolean eventPocketMidSpeedFat = !isPhoneDropSpin && wasMidSpeed && !wasHighSpeed && isPocketCarried && latestGyroRate >= 2.2f && netG >= POCKET_MID_SPEED_IMPACT_G && deltaV >= POCKET_MID_SPEED_DELTA_V && continuousCarHighFrames >= 5;
        boolean isVerySlowOrStopped = currentSpeedMps < MODERATE_SPEED_CRUISING_MPS;
        // The stopped-vehicle track needs a current GPS speed below the moderate value, moderate
        // cruising within 90 s and no step for 10 s, which separates a hit on a stopped car from a
        // person walking.
        boolean wasCruisingRecently = (now - lastModerateSpeedTimestamp) < TRACK3_PRE_STOP_MAX_MS;
        boolean noRecentSteps = (lastStepTimestamp == 0L || (now - lastStepTimestamp) > 10000L);
        float burstImpactG = isPocketCarried ? TRACK3_IMPACT_G_POCKET : TRACK3_IMPACT_G_HARD;
        boolean eventLowSpeedStopBurstFat = !isPhoneDropSpin && isVerySlowOrStopped && wasCruisingRecently && noRecentSteps && netG >= burstImpactG && deltaV >= TRACK3_DELTA_V && continuousCarHighFrames >= 6 && latestGyroRate >= TRACK3_GYRO_MIN;
        boolean eventGyroTrack5Rollover = (now - lastModerateSpeedTimestamp) < 15000L && latestGyroRate >= ROLLOVER_GYRO_THRESHOLD && netG >= ROLLOVER_IMPACT_THRESHOLD;
        boolean eventAirbagChainedFat = isAirbagDeployed && (now - airbagTriggerTimestamp < 3000L) && netG >= AIRBAG_ACCOMPANY_G;
        boolean isFatCrashDetected = eventHighSpeedFat || eventEbikeLanding || eventPocketMidSpeedFat || eventLowSpeedStopBurstFat || eventGyroTrack5Rollover || eventAirbagChainedFat;
        if (isFatCrashDetected) {
            // When several tracks match at once, the label is picked in this order: airbag,
            // rollover, e-bike landing, high speed, stopped vehicle, then the pocket mid-speed
            // track as the fallback.
            String modeLabel = eventAirbagChainedFat ? "【安全气囊起爆事故】" : (eventGyroTrack5Rollover ? "【车辆恶性翻滚事故】" : (eventEbikeLanding ? "【高速抛射飞车重伤事故】" : (eventHighSpeedFat ? "【高速重特大碰撞事故】" : (eventLowSpeedStopBurstFat ? "【静止/低速遭高速撞击事故】" : "【骑行重摔失能事故】"))));
            Log.w(TAG, "💥 [统一四轨初筛成立] 模式=" + modeLabel + "，峰值G=" + netG + "，矢量ΔV=" + deltaV + "，口袋工况=" + isPocketCarried);
            speedBeforeCrashMps = currentSpeedMps;
            startPostCrashArbitration(modeLabel, eventAirbagChainedFat, eventGyroTrack5Rollover, eventLowSpeedStopBurstFat, eventPocketMidSpeedFat, netG, deltaV);
        } else if (!isVerifyingPostCrash && isSeniorFallModeEnabled) {
            float strokeDeltaV = calculateTrueVectorialDeltaV(timestampNs, 220_000_000L);
            checkStrokeFall(now, timestampNs, netG, strokeDeltaV);
        }
    }

    /**
     * Resets the arbitration counters, records pocket state, peak magnitude and delta-V, takes
     * over any fall check in progress and replaces any pending runnable, then judges the crash
     * after 12 s.
     */
    private void startPostCrashArbitration(String modeLabel, boolean isAirbagEvent, boolean isRolloverEvent,
            boolean isLowSpeedBurstEvent, boolean isPocketMidSpeedEvent, float peakNetG, float peakDeltaV) {
        isVerifyingPostCrash = true;
        postCrashMotionEvents = 0;
        postCrashPeakSpeedMps = 0.0f;
        postCrashStepSnapshot = recentStepCount;
        wasPocketCarriedAtCrash = isPocketCarried;
        crashPeakNetG = peakNetG;
        crashDeltaV = peakDeltaV;
        isMidSpeedPocketCrashEvent = isPocketMidSpeedEvent;
        postCrashStartTimeMs = System.currentTimeMillis();
        vitalDetector.reset();
        if (isSeniorFallVerifying) {
            Log.w(TAG, "⚡ [高动能车祸抢占] 终止低动能脑梗观察窗，升级为 12 秒重特大交通事故仲裁！");
            isSeniorFallVerifying = false;
            fallDetector.reset();
        }
        if (postCrashArbitrationRunnable != null) mainHandler.removeCallbacks(postCrashArbitrationRunnable);

        // Clears the verification state first, so the sensor path resumes detection whatever the
        // verdict.
        postCrashArbitrationRunnable = () -> {
            isVerifyingPostCrash = false;
            isAirbagDeployed = false;
            postCrashStartTimeMs = 0L;
            postCrashArbitrationRunnable = null;
            boolean hasFreshGps = System.currentTimeMillis() - lastSpeedUpdateTime < 5000L;
            float tiltAngle = calculateAttitudeAngleDiff();
            // An airbag event alarms unconditionally, and a rollover alarms when the phone ends
            // inverted (Z below -2.5) or tilted at least 55° from its reference.
            if (isAirbagEvent) {
                confirmAndTriggerAlarm(modeLabel);
                return;
            }
            if (isRolloverEvent && (latestAz < -2.5f || tiltAngle >= 55.0f)) {
                confirmAndTriggerAlarm(modeLabel);
                return;
            }
            // recentStepCount can restart at 1 during the wait, so the difference is floored at 0;
            // two or more new steps mean the user walked away.
            int stepsAfterCrash = recentStepCount > postCrashStepSnapshot ? recentStepCount - postCrashStepSnapshot : 0;
            if (stepsAfterCrash >= 2) {
                Log.w(TAG, "🛡️ [计步脱险拦截] 12秒内检测到持续步行走动 (steps=" + stepsAfterCrash + ")，排除失能！");
                return;
            }
            // Only low movement without a conscious-motion surface state goes on to the speed and
            // posture rules; otherwise the crash is dismissed as the user being active.
            if (postCrashMotionEvents < 5 && vitalDetector.getLatestState() != VitalMicroMotionDetector.SurfaceState.CONSCIOUS_MOTION) {
                if (hasFreshGps) {
                    if (currentSpeedMps > 1.5f) {
                        Log.w(TAG, "🛡️ [残余车速拦截] 12秒后车辆仍在行驶 (" + currentSpeedMps * 3.6f + " km/h)，排除失能事故！");
                        return;
                    }
                    // With fresh GPS, a speed before the crash of at least the moderate value must
                    // drop below 15% of it; for example 20 m/s before and 4 m/s after is above 3,
                    // so the event is dismissed.
                    if (speedBeforeCrashMps >= MODERATE_SPEED_CRUISING_MPS && currentSpeedMps > speedBeforeCrashMps * 0.15f) {
                        Log.w(TAG, "🛡️ [失速比例拦截] 冲击后车速未断崖下降 85% 以上，排除重特大碰撞！");
                        return;
                    }
                }
                // The stopped-vehicle track also needs evidence of movement: a speed peak of 3 m/s
                // or tilt of at least 12° with fresh GPS, or tilt of at least 12° without it.
                if (isLowSpeedBurstEvent) {
                    if (hasFreshGps) {
                        if (!(postCrashPeakSpeedMps >= 3.0f) && tiltAngle < 12.0f) {
                            Log.w(TAG, "🛡️ [追尾/侧撞位移拦截] 12秒内峰值车速仅 " + postCrashPeakSpeedMps * 3.6f + " km/h 且姿态角变动仅 " + tiltAngle + "°，排除车内掉手机！");
                            return;
                        }
                    } else if (tiltAngle < 12.0f) {
                        Log.w(TAG, "🛡️ [弱GPS追尾姿态拦截] 无卫星位移佐证且姿态未翻转，排除事故！");
                        return;
                    }
                }
                // Other tracks are dismissed when the phone ends within 10° of its reference and
                // not inverted.
                boolean isLyingInPlace = tiltAngle < 10.0f && latestAz > -1.0f;
                if (!isLowSpeedBurstEvent && isLyingInPlace) {
                    Log.w(TAG, "🛡️ [原位平放拦截] 姿态角改变仅 " + tiltAngle + "° 且无翻转，设备处于原位，排除事故！");
                    return;
                }
                if (isMidSpeedPocketCrashEvent && !(tiltAngle >= 45.0f) && !(latestAz < -2.0f)) {
                    Log.w(TAG, "🛡️ [口袋直立姿态拦截] 中速冲击后设备仍处于直立姿态 (angle=" + tiltAngle + "°)，排除误报！");
                    return;
                }
                // A mounted phone lying in dead stillness on a hard surface alarms only after a
                // severe impact (delta-V of at least 7.4 and a peak of at least 75) that also
                // moved it, by 40° of tilt or 3 m/s of speed.
                if (!wasPocketCarriedAtCrash && vitalDetector.getLatestState() == VitalMicroMotionDetector.SurfaceState.RIGID_GROUND) {
                    boolean isSevereImpact = crashDeltaV >= 7.4f && crashPeakNetG >= 75.0f;
                    boolean hasDisplacement = tiltAngle >= 40.0f || postCrashPeakSpeedMps >= 3.0f;
                    if (!isSevereImpact || !hasDisplacement) {
                        Log.w(TAG, "🛡️ [脱架掉落硬地拦截] 手机非随身携带且掉落硬地呈死寂白噪声 (ΔV=" + crashDeltaV + ", angle=" + tiltAngle + "°)，排除手机掉落误报！");
                        return;
                    }
                }
                confirmAndTriggerAlarm(modeLabel);
                return;
            }
            Log.w(TAG, "🛡️ [清醒活动拦截] 12秒内捕获到自主动作 (count=" + postCrashMotionEvents + ")，排除昏迷失能！");
        };
        mainHandler.postDelayed(postCrashArbitrationRunnable, POST_CRASH_ARBITRATION_MS);
    }

    /**
     * Gates run in order: external power, any recent vehicle speed, steady vibrating motion and
     * then on-body evidence each reset the fall detector and return; once the detector is tracking
     * a fall, the vibration and on-body gates are skipped so a fall in progress is not cut off.
     */
    private void checkStrokeFall(long now, long timestampNs, float netG, float deltaV) {
        if (!isSeniorFallModeEnabled) return;
        if (isExternalPowerConnected()) {
            if (netG < 7.5f && (now - lastFallDebugLogMs > 2000L)) {
                lastFallDebugLogMs = now;
                logFallDebug("❌ [拦截1-外接电源] 检测到正在充电/插USB线，已屏蔽跌倒检测");
            }
            fallDetector.reset();
            return;
        }
        boolean recentVehicleMoving = (lastVehicleMovingTimestamp > 0L && (now - lastVehicleMovingTimestamp < 15000L));
        if (currentSpeedMps > STROKE_MAX_SPEED_MPS || deadReckoningSpeedMps > STROKE_MAX_SPEED_MPS || recentVehicleMoving) {
            if (netG < 7.4f && (now - lastFallDebugLogMs > 2000L)) {
                lastFallDebugLogMs = now;
                logFallDebug("❌ [拦截2-车载速度域] speed=" + currentSpeedMps + ", recentVehicle=" + recentVehicleMoving);
            }
            fallDetector.reset();
            return;
        }
        boolean isSteadyNetG = Math.abs(netG - STANDARD_GRAVITY) < 2.2f;
        boolean isHighVibration = rollingVibrationEnergy >= 0.35f;
        if (!fallDetector.isTrackingFall() && isSteadyNetG && isHighVibration) {
            if (now - lastFallDebugLogMs > 2000L) {
                lastFallDebugLogMs = now;
                logFallDebug("❌ [拦截3-路噪振动] rollingVibrationEnergy=" + rollingVibrationEnergy);
            }
            fallDetector.reset();
            return;
        }
        boolean hasRecentWalk = (lastValidWalkingTimestamp > 0L && (now - lastValidWalkingTimestamp <= 20_000L));
        boolean isDarkScreenOff = (powerManager != null && !powerManager.isInteractive() && !isExternalPowerConnected() && currentLux < 65.0f);
        // On-body evidence is a pocket, a dark screen-off phone under 65 lux without power, or
        // rhythmic walking within the last 20 s.
        if (!fallDetector.isTrackingFall() && !(isPocketCarried || isDarkScreenOff || hasRecentWalk)) {
            if (now - lastFallDebugLogMs > 2000L) {
                lastFallDebugLogMs = now;
                logFallDebug("❌ [拦截4-未满足在身条件] isPocket=" + isPocketCarried + "(lux=" + currentLux + ", prox=" + currentProximityDistance + "), hasWalk=" + hasRecentWalk);
            }
            fallDetector.reset();
            return;
        }
        boolean isTarget = fallDetector.processSample(timestampNs, netG, latestGyroRate, deltaV, STROKE_FALL_MIN_DELTA_V);
        if (isTarget) {
            logFallDebug("🚨 [动力学初筛成立] netG=" + netG + "，ΔV=" + deltaV + "，进入 3.5 秒落地卸力与姿态验收期...");
            debugVibrate(new long[]{0, 80, 80, 80});
            startStrokeFallArbitration("【突发急病疑似跌倒】");
        }
    }

    /**
     * Runs three chained stages on mainHandler: a 3.5 s settle check of posture and handling, a
     * spoken prompt with a 1.5 s gap, then 12 s of stillness monitoring before alarming.
     */
    private void startStrokeFallArbitration(String alarmMessage) {
        isVerifyingPostCrash = true;
        isSeniorFallVerifying = true;
        postCrashMotionEvents = 0;
        strokeArbitrationSteps = 0;
        boolean isPhysicalPocket = isPocketCarried;
        boolean isDarkScreenOff = (powerManager != null && !powerManager.isInteractive() && currentLux < 65.0f);
        // A dark, screen-off phone counts as carried on the body, which later exempts it from the
        // hard-surface rule and enables the slipped-out-of-pocket rule.
        wasPocketCarriedAtCrash = isPhysicalPocket || isDarkScreenOff;
        luxAtFallCrash = currentLux;
        postCrashStartTimeMs = System.currentTimeMillis();
        vitalDetector.reset();
        if (postCrashArbitrationRunnable != null) mainHandler.removeCallbacks(postCrashArbitrationRunnable);

        postCrashArbitrationRunnable = () -> {
            // A crash that took over in the meantime clears the flag, so the stale stage stops
            // here.
            if (!isSeniorFallVerifying) return;
            if (strokeArbitrationSteps >= 2) {
                logFallDebug("🛡️ [3.5s验收淘汰-已走动] steps=" + strokeArbitrationSteps);
                cancelStrokeFallSilently();
                return;
            }
            // An interactive screen cancels the fall unless the user was walking within 25 s,
            // which treats picking up the phone as conscious action.
            boolean isScreenInteractive = (powerManager != null && powerManager.isInteractive());
            boolean hasRecentWalkForScreen = (lastValidWalkingTimestamp > 0L && (System.currentTimeMillis() - lastValidWalkingTimestamp <= 25_000L));
            if (isScreenInteractive && !hasRecentWalkForScreen) {
                logFallDebug("🛡️ [3.5s验收淘汰-亮屏拿取手机]");
                cancelStrokeFallSilently();
                return;
            }
            float tiltAngle = calculateAttitudeAngleDiff();
            // Tilt under 38° or a magnitude off gravity by 2.2 m/s² or more means the phone is
            // upright or still moving; for example 30° of tilt cancels, while 70° with a magnitude
            // of 9.7 passes.
            boolean isVerticalUpright = (tiltAngle < 38.0f) || (Math.abs(latestNetG - STANDARD_GRAVITY) >= 2.2f);
            if (isVerticalUpright) {
                logFallDebug("🛡️ [3.5s验收淘汰-直立姿态] finalAngle=" + String.format("%.1f", tiltAngle) + "°, netG=" + String.format("%.2f", latestNetG));
                cancelStrokeFallSilently();
                return;
            }
            if (!wasPocketCarriedAtCrash) {
                VitalMicroMotionDetector.SurfaceState surfaceState = vitalDetector.getLatestState();
                if (surfaceState == VitalMicroMotionDetector.SurfaceState.RIGID_GROUND) {
                    logFallDebug("🛡️ [3.5s验收淘汰-裸机掉硬地] variance=" + vitalDetector.getLatestVariance());
                    cancelStrokeFallSilently();
                    return;
                }
            }
            // A carried phone that went from under 65 lux to over 120 lux with nothing near the
            // proximity sensor is treated as having slipped out and fallen alone.
            if (wasPocketCarriedAtCrash && luxAtFallCrash < 65.0f && currentLux > 120.0f && currentProximityDistance >= 3.0f) {
                logFallDebug("🛡️ [3.5s验收淘汰-手机脱兜滑落] lux=" + luxAtFallCrash + " -> " + currentLux);
                cancelStrokeFallSilently();
                return;
            }

            // 姿态验收通过后语音播报提示
            logFallDebug("✅ [3.5s姿态验收通过] 播报“监测到疑似摔倒情况”，1.5秒后开启12秒纯静止监测");
            speakDebugFallPrompt("监测到疑似摔倒情况");

            // 语音报读完毕后，1.5秒进入正式的 12 秒纯绝对静止验证
            postCrashArbitrationRunnable = () -> {
                // Counters and the surface detector restart here so the impact and the spoken
                // prompt do not count as movement in the stillness window.
                if (!isSeniorFallVerifying) return;
                postCrashMotionEvents = 0;
                strokeArbitrationSteps = 0;
                vitalDetector.reset();
                boolean isScreenOnAtStart = (powerManager != null && powerManager.isInteractive());
                logFallDebug("⏳ [1.5s语音缓冲结束] 正式开始 12 秒纯静止监测（无动静即100%拉起60秒警报）");

                postCrashArbitrationRunnable = () -> {
                    isVerifyingPostCrash = false;
                    isSeniorFallVerifying = false;
                    postCrashStartTimeMs = 0L;
                    postCrashArbitrationRunnable = null;
                    // The fall window allows up to 34 points because it is longer and scores steps
                    // and gyro readings throughout; three steps or the screen being switched on
                    // during the window still cancel.
                    if (postCrashMotionEvents < 35 && vitalDetector.getLatestState() != VitalMicroMotionDetector.SurfaceState.CONSCIOUS_MOTION) {
                        if (strokeArbitrationSteps >= 3) {
                            logFallDebug("🛡️ [12s静止期取消-检测到走动] steps=" + strokeArbitrationSteps);
                            debugVibrate(new long[]{0, 400});
                            return;
                        }
                        boolean isScreenOnAtEnd = (powerManager != null && powerManager.isInteractive());
                        if (!isScreenOnAtStart && isScreenOnAtEnd) {
                            logFallDebug("🛡️ [12s静止期取消-用户主动点亮手机]");
                            debugVibrate(new long[]{0, 400});
                            return;
                        }
                        logFallDebug("💥 [12s纯静止确认] 100% 触发 60 秒跌倒预警弹窗！");
                        confirmAndTriggerAlarm(alarmMessage);
                    } else {
                        logFallDebug("🛡️ [12s静止期取消-检测到清醒动作] count=" + postCrashMotionEvents);
                        debugVibrate(new long[]{0, 400});
                    }
                };
                mainHandler.postDelayed(postCrashArbitrationRunnable, STROKE_FALL_STILLNESS_MS);
            };
            mainHandler.postDelayed(postCrashArbitrationRunnable, STROKE_FALL_VOICE_BUFFER_MS);
        };
        mainHandler.postDelayed(postCrashArbitrationRunnable, STROKE_FALL_SETTLE_VERIFY_MS);
    }

    /**
     * Used only inside the settle stage before any later stage is posted, so nothing is left on
     * the handler and only the flags and fall detector need clearing.
     */
    private void cancelStrokeFallSilently() {
        isVerifyingPostCrash = false;
        isSeniorFallVerifying = false;
        postCrashStartTimeMs = 0L;
        postCrashArbitrationRunnable = null;
        fallDetector.reset();
    }

    /**
     * Cancels any pending stage, clears all verification state and starts the 30 s quiet period
     * before the listener is called on the main looper.
     */
    private void confirmAndTriggerAlarm(String alarmMessage) {
        if (postCrashArbitrationRunnable != null) {
            mainHandler.removeCallbacks(postCrashArbitrationRunnable);
            postCrashArbitrationRunnable = null;
        }
        isVerifyingPostCrash = false;
        isSeniorFallVerifying = false;
        isAirbagDeployed = false;
        postCrashStartTimeMs = 0L;
        lastTriggerTimestamp = System.currentTimeMillis();
        Log.e(TAG, "💥 [重特大事故确诊成立] " + alarmMessage + "，准备呼叫紧急救援！");
        mainHandler.post(() -> triggerAlarmDirectly(alarmMessage));
    }

    /**
     * Two-phase fall recogniser fed one accelerometer sample at a time: a weightless spell arms a
     * 550 ms impact window, and the impact must come with tumbling rotation and enough delta-V to
     * report a fall.
     */
    public class SeniorFallDetector {
        private static final float WEIGHTLESS_G_CEIL = 8.1f;
        private static final float IMPACT_G_FLOOR = 12.2f;
        private static final float SHARP_IMPACT_G_CEIL = 13.5f;
        private static final long IMPACT_WINDOW_MS = 550L;
        private static final long MIN_WEIGHTLESS_MS = 40L;
        private static final long MAX_WEIGHTLESS_MS = 850L;
        private static final int MIN_CONTINUOUS_IMPACT_FRAMES = 2;
        private static final float MIN_TUMBLE_GYRO_RAD = 1.5f;
        private static final float MAX_TUMBLE_GYRO_RAD = 9.5f;
        private boolean inWeightless = false;
        private long weightlessStartNs = 0L;
        private long weightlessEndNs = 0L;
        private float minGInWeightless = 9.8f;
        private float peakGyroInFall = 0.0f;
        private float peakImpactG = 0.0f;
        private boolean impactArmed = false;
        private int impactHighFrames = 0;

        public void reset() {
            inWeightless = false;
            weightlessStartNs = 0L;
            weightlessEndNs = 0L;
            minGInWeightless = 9.8f;
            peakGyroInFall = 0.0f;
            peakImpactG = 0.0f;
            impactArmed = false;
            impactHighFrames = 0;
        }

        public boolean isTrackingFall() {
            return inWeightless || impactArmed;
        }

        /**
         * Returns true at most once per armed window, and disarms both on success and on timeout;
         * weightless samples return false at once and only track the lowest magnitude and highest
         * rotation.
         */
        public boolean processSample(long timestampNs, float netG, float gyro, float deltaV, float minDeltaV) {
            boolean isWeightless = netG <= WEIGHTLESS_G_CEIL;
            if (isWeightless) {
                if (!inWeightless) {
                    inWeightless = true;
                    weightlessStartNs = timestampNs;
                    minGInWeightless = netG;
                    peakGyroInFall = gyro;
                } else {
                    if (netG < minGInWeightless) minGInWeightless = netG;
                    if (gyro > peakGyroInFall) peakGyroInFall = gyro;
                }
                return false;
            }
            if (inWeightless) {
                inWeightless = false;
                // The spell must last 40 to 850 ms; a spell from t to t + 300 ms arms the window,
                // while a 20 ms dip is ignored.
                long weightlessMs = (timestampNs - weightlessStartNs) / 1_000_000L;
                if (weightlessMs >= MIN_WEIGHTLESS_MS && weightlessMs <= MAX_WEIGHTLESS_MS) {
                    // A new spell re-arms only when nothing is armed or the old window has run
                    // out, so a bounce inside the window does not restart its clock.
                    if (!impactArmed || (timestampNs - weightlessEndNs) / 1_000_000L > IMPACT_WINDOW_MS) {
                        impactArmed = true;
                        weightlessEndNs = timestampNs;
                        impactHighFrames = 0;
                        peakImpactG = netG;
                        logFallDebug("⏳ [阶段1通过-进入触地等待] 失重时长=" + weightlessMs + "ms, 最低G=" + String.format("%.2f", minGInWeightless));
                    }
                }
            }
            if (impactArmed) {
                long impactElapsedMs = (timestampNs - weightlessEndNs) / 1_000_000L;
                if (impactElapsedMs <= IMPACT_WINDOW_MS) {
                    if (gyro > peakGyroInFall) peakGyroInFall = gyro;
                    if (netG > peakImpactG) peakImpactG = netG;
                    boolean isSharpImpact = netG >= SHARP_IMPACT_G_CEIL;
                    // 尖锐冲击直接放行，否则需连续多帧超过触地门槛
                    if (!isSharpImpact) {
                        if (netG >= IMPACT_G_FLOOR) {
                            impactHighFrames++;
                            if (impactHighFrames < MIN_CONTINUOUS_IMPACT_FRAMES) return false;
                        } else {
                            if (impactHighFrames > 0 && netG < 11.9f) impactHighFrames = 0;
                            return false;
                        }
                    }
                    boolean isTumbleGyroValid = (peakGyroInFall >= MIN_TUMBLE_GYRO_RAD && peakGyroInFall <= MAX_TUMBLE_GYRO_RAD);
                    float effectiveDeltaV = minDeltaV;
                    // A hard impact lowers the delta-V bar; with a peak of 20 the threshold
                    // becomes min(1.35, 0.9) = 0.9 m/s.
                    if (peakImpactG >= 18.0f) effectiveDeltaV = Math.min(minDeltaV, 0.9f);
                    boolean isDeltaVPassed = deltaV >= effectiveDeltaV;
                    if (isTumbleGyroValid && isDeltaVPassed) {
                        logFallDebug("✅ [阶段2通过] 峰值G=" + String.format("%.2f", peakImpactG) + ", 峰值角速度=" + String.format("%.2f", peakGyroInFall) + "rad/s, ΔV=" + String.format("%.2f", deltaV) + " (阈值=" + effectiveDeltaV + ")");
                        impactArmed = false;
                        impactHighFrames = 0;
                        return true;
                    }
                } else {
                    logFallDebug("❌ [阶段2超时淘汰] 窗内最高G=" + String.format("%.2f", peakImpactG) + " (门槛12.2), 最高角速度=" + String.format("%.2f", peakGyroInFall) + " (门槛1.5), 当前ΔV=" + String.format("%.2f", deltaV) + " (门槛" + minDeltaV + ")");
                    impactArmed = false;
                    impactHighFrames = 0;
                }
            }
            return false;
        }
    }

    /**
     * Classifies the surface under a resting phone from the energy of high-pass-filtered
     * magnitudes over 150 samples: very low energy means a rigid surface, high energy conscious
     * movement, and anything between quiet stillness.
     */
    public static class VitalMicroMotionDetector {
        private static final int WINDOW_SIZE = 150;
        private static final float HPF_ALPHA = 0.982f;
        private static final long MIN_SAMPLE_INTERVAL_NS = 18_000_000L;
        public static final float VARIANCE_RIGID_GROUND_CEIL = 0.0028f;
        public static final float VARIANCE_ACTIVE_MOTION_FLOOR = 0.022f;

        public enum SurfaceState { COLLECTING, RIGID_GROUND, QUIET_STILL, CONSCIOUS_MOTION }

        private final float[] dynamicSignalBuffer = new float[WINDOW_SIZE];
        private int bufferIndex = 0;
        private int filledCount = 0;
        private float lastRawNetG = 9.8f;
        private float lastFilteredValue = 0.0f;
        private long lastSampleTimestampNs = 0L;
        private SurfaceState latestState = SurfaceState.COLLECTING;
        private float latestVariance = 0.0f;

        public void reset() {
            bufferIndex = 0;
            filledCount = 0;
            lastFilteredValue = 0.0f;
            lastRawNetG = 9.8f;
            lastSampleTimestampNs = 0L;
            latestVariance = 0.0f;
            latestState = SurfaceState.COLLECTING;
        }

        public SurfaceState pushSample(long timestampNs, float netG) {
            // Samples closer than 18 ms to the last accepted one are skipped, so a full window
            // spans at least 150 × 18 ms, about 2.7 s.
            if (lastSampleTimestampNs > 0L && timestampNs - lastSampleTimestampNs < MIN_SAMPLE_INTERVAL_NS) return latestState;
            lastSampleTimestampNs = timestampNs;
            // First-order high-pass filter that strips the steady gravity part; a constant 9.8
            // input decays the output toward 0, while a step of 0.1 gives an output of 0.0982 at
            // once.
            float filtered = HPF_ALPHA * (lastFilteredValue + netG - lastRawNetG);
            lastRawNetG = netG;
            lastFilteredValue = filtered;
            dynamicSignalBuffer[bufferIndex] = filtered;
            bufferIndex = (bufferIndex + 1) % WINDOW_SIZE;
            // Until the window is full the state stays COLLECTING, which the arbitration rules
            // treat as neither rigid ground nor conscious motion.
            if (filledCount < WINDOW_SIZE) {
                filledCount++;
                latestState = SurfaceState.COLLECTING;
                return latestState;
            }
            float energy = 0.0f;
            for (int i = 0; i < WINDOW_SIZE; i++) energy += dynamicSignalBuffer[i] * dynamicSignalBuffer[i];
            // The mean of squared filtered values serves as the variance and is compared with
            // 0.0028 and 0.022.
            float variance = energy / WINDOW_SIZE;
            latestVariance = variance;
            if (variance < VARIANCE_RIGID_GROUND_CEIL) latestState = SurfaceState.RIGID_GROUND;
            else if (variance >= VARIANCE_ACTIVE_MOTION_FLOOR) latestState = SurfaceState.CONSCIOUS_MOTION;
            else latestState = SurfaceState.QUIET_STILL;
            return latestState;
        }

        public SurfaceState getLatestState() { return latestState; }
        public float getLatestVariance() { return latestVariance; }
    }

    /**
     * Any user action starts the 30 s quiet period, cancels a pending crash or fall stage, and
     * clears the e-bike, impact-frame and voice session state so stale readings cannot fire the
     * moment the quiet period ends.
     */
    public synchronized void notifyUserInteraction(String mode) {
        lastTriggerTimestamp = System.currentTimeMillis();
        if (isVerifyingPostCrash) {
            if (postCrashArbitrationRunnable != null) {
                mainHandler.removeCallbacks(postCrashArbitrationRunnable);
                postCrashArbitrationRunnable = null;
            }
            isVerifyingPostCrash = false;
            isAirbagDeployed = false;
            postCrashMotionEvents = 0;
            postCrashStartTimeMs = 0L;
            Log.w(TAG, "🛡️ [仲裁期一票否决] 捕获到用户自主行为 (" + mode + ")，9秒失能仲裁已强制撤销！");
        } else {
            Log.w(TAG, "🛡️ [外部告警强制解除] 收到交互取消信号 (" + mode + ")，全系统复位并锁定 30 秒！");
        }
        isEbikeInFlight = false;
        ebikeLandingWindowMs = 0L;
        continuousHighFrames = 0;
        continuousCarHighFrames = 0;
        postCrashPeakSpeedMps = 0.0f;
        isMidSpeedPocketCrashEvent = false;
        if (voiceDetector != null) voiceDetector.stopListeningSession("用户取消交互");
        fallDetector.reset();
        isSeniorFallVerifying = false;
    }

    /**
     * A pulse opens at 36 m/s² and closes once the magnitude falls below 65% of that (23.4), which
     * keeps the gravity reference frozen during the whole impact.
     */
    private void updateImpactPulseTracking(long timestampNs, float netG, float highGThreshold) {
        if (!isInImpactPulse) {
            if (netG >= highGThreshold) {
                isInImpactPulse = true;
                pulseRiseTimeNs = timestampNs;
            }
        } else {
            if (netG < highGThreshold * 0.65f) {
                pulseDurationMs = (timestampNs - pulseRiseTimeNs) / 1_000_000L;
                isInImpactPulse = false;
            }
        }
    }

    /**
     * Integrates acceleration minus the reference gravity backwards from the newest sample with
     * the trapezoid rule and returns the size of the velocity change; it returns 0 until two
     * samples and a reference exist.
     */
    private float calculateTrueVectorialDeltaV(long currentNs, long windowNs) {
        if (ringCount < 2 || !hasPreStaticAttitude) return 0.0f;
        float velX = 0.0f, velY = 0.0f, velZ = 0.0f;
        long windowStartNs = currentNs - windowNs;
        for (int i = 0; i < ringCount - 1; i++) {
            int idxCurrent = (ringHead - i) & BUFFER_MASK;
            long tCurrent = ringTimestampNs[idxCurrent];
            if (tCurrent < windowStartNs) break;
            int idxPrev = (idxCurrent - 1) & BUFFER_MASK;
            long tPrev = ringTimestampNs[idxPrev];
            // Pairs out of time order or more than 35 ms apart are skipped rather than integrated
            // across the gap.
            if (tCurrent <= tPrev) continue;
            long dtNs = tCurrent - tPrev;
            if (dtNs > 35_000_000L) continue;
            float dt = dtNs / 1_000_000_000f;
            float dxCurrent = ringAx[idxCurrent] - preStaticAx, dyCurrent = ringAy[idxCurrent] - preStaticAy, dzCurrent = ringAz[idxCurrent] - preStaticAz;
            float dxPrev = ringAx[idxPrev] - preStaticAx, dyPrev = ringAy[idxPrev] - preStaticAy, dzPrev = ringAz[idxPrev] - preStaticAz;
            velX += (dxCurrent + dxPrev) * 0.5f * dt;
            velY += (dyCurrent + dyPrev) * 0.5f * dt;
            velZ += (dzCurrent + dzPrev) * 0.5f * dt;
        }
        return (float) Math.sqrt(velX * velX + velY * velY + velZ * velZ);
    }

    /**
     * Learns the reference only outside impacts and arbitration, when the phone is still (within
     * 0.5 of gravity, under 0.12 rad/s) or, with the fall guard on, loosely still (within 2.0,
     * under 1.2 rad/s); the first sample is copied and later ones blended in at 5% or 0.8%.
     */
    private void trackStaticGravity(float ax, float ay, float az, float netG) {
        if (isInImpactPulse || isVerifyingPostCrash) return;
        boolean isStaticMotionStable = Math.abs(netG - STANDARD_GRAVITY) < 0.5f && latestGyroRate < 0.12f;
        boolean isLooseStatic = isSeniorFallModeEnabled && Math.abs(netG - STANDARD_GRAVITY) < 2.0f && latestGyroRate < 1.2f;
        if (isStaticMotionStable || isLooseStatic) {
            float alpha = isStaticMotionStable ? 0.05f : 0.008f;
            if (!hasPreStaticAttitude) {
                preStaticAx = ax;
                preStaticAy = ay;
                preStaticAz = az;
                hasPreStaticAttitude = true;
            } else {
                preStaticAx = preStaticAx * (1.0f - alpha) + ax * alpha;
                preStaticAy = preStaticAy * (1.0f - alpha) + ay * alpha;
                preStaticAz = preStaticAz * (1.0f - alpha) + az * alpha;
            }
            // Rescales the reference to STANDARD_GRAVITY so later projections can divide by that
            // constant to get a unit vector.
            float mag = (float) Math.sqrt(preStaticAx * preStaticAx + preStaticAy * preStaticAy + preStaticAz * preStaticAz);
            if (mag > 0.001f) {
                float factor = STANDARD_GRAVITY / mag;
                preStaticAx *= factor;
                preStaticAy *= factor;
                preStaticAz *= factor;
            }
        }
    }

    /**
     * Angle between the reference gravity and the newest sample, from the clamped arccosine of
     * their normalised dot product; reference (0, 0, 9.8) and sample (9.8, 0, 0) give 90°, and a
     * missing reference or near-zero vector also returns 90°.
     */
    private float calculateAttitudeAngleDiff() {
        if (!hasPreStaticAttitude) return 90.0f;
        float postX = ringAx[ringHead], postY = ringAy[ringHead], postZ = ringAz[ringHead];
        float dot = preStaticAx * postX + preStaticAy * postY + preStaticAz * postZ;
        float mag1 = (float) Math.sqrt(preStaticAx * preStaticAx + preStaticAy * preStaticAy + preStaticAz * preStaticAz);
        float mag2 = (float) Math.sqrt(postX * postX + postY * postY + postZ * postZ);
        if (mag1 < 1.0f || mag2 < 1.0f) return 90.0f;
        return (float) Math.toDegrees(Math.acos(Math.max(-1.0f, Math.min(1.0f, dot / (mag1 * mag2)))));
    }

    private boolean checkDemoTrack(long now, float netG) {
        boolean isDemoTrackEnabled = ENABLE_DEMO_TRACK;
        try {
            SharedPreferences prefs = context.getSharedPreferences("NebulaPrefs", Context.MODE_PRIVATE);
            // The preference replaces the static default whenever it can be read, so
            // ENABLE_DEMO_TRACK only decides when reading it throws.
            isDemoTrackEnabled = prefs.getBoolean("demo_track_enabled", false);
        } catch (Exception ignored) {}
        if (!isDemoTrackEnabled) return false;
        // Holding the phone still for 3 s arms the demo; a spell of movement clears the hover
        // timer, and an arm more than 4 s old is dropped.
        if (Math.abs(netG - 9.8f) < 1.2f && latestGyroRate < 0.35f) {
            if (hoverStartTime == 0) hoverStartTime = now;
            else if (!isHoverArmed && (now - hoverStartTime >= HOVER_READY_DURATION_MS)) {
                isHoverArmed = true;
                hoverArmedTime = now;
            }
        } else if (netG > FREE_FALL_G_THRESHOLD) {
            hoverStartTime = 0L;
            if (isHoverArmed && (now - hoverArmedTime > 4000L)) isHoverArmed = false;
        }
        // Every low-magnitude sample returns true while the demo is enabled, keeping the real
        // tracks from seeing a deliberate drop.
        if (netG <= FREE_FALL_G_THRESHOLD) {
            if (isHoverArmed && !isFreeFalling) {
                isFreeFalling = true;
                freeFallStartTime = now;
            }
            return true;
        } else {
            if (isFreeFalling) {
                long ffMs = now - freeFallStartTime;
                isFreeFalling = false;
                isHoverArmed = false;
                if (ffMs >= MIN_FREE_FALL_MS && ffMs <= MAX_FREE_FALL_MS) {
                    landingWindowStartMs = now;
                }
            }
            // A landing of at least 18 m/s² within 150 ms of a valid fall alarms straight away
            // without arbitration; after 150 ms the window closes unused.
            if (landingWindowStartMs > 0L && now - landingWindowStartMs <= 150L) {
                if (netG >= CUSHION_IMPACT_THRESHOLD) {
                    landingWindowStartMs = 0L;
                    lastTriggerTimestamp = now;
                    triggerAlarmDirectly("【演示实测通道触发】");
                    return true;
                }
            } else if (landingWindowStartMs > 0L && (now - landingWindowStartMs > 150L)) {
                landingWindowStartMs = 0L;
            }
        }
        return false;
    }

    /**
     * Exceptions from the listener are logged and swallowed so they do not reach the sensor
     * callback or the main looper.
     */
    private void triggerAlarmDirectly(String reason) {
        try {
            if (listener != null) listener.onCrashDetected(reason);
        } catch (Throwable t) {
            Log.e("NEBULA_DEBUG", "💥 [分发报警回调异常] " + Log.getStackTraceString(t));
        }
    }

}
