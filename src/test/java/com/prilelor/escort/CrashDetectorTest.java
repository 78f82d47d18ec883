/*
 * Robolectric tests that drive CrashDetector and the voice detector with fake sensor events, GPS
 * fixes, screen broadcasts and speech results. Each test checks either the alarm messages
 * collected from a directly built detector or the countdown activity that MainActivity starts.
 * Sensor samples carry timestamps from clockNs, which moves 20 ms per accelerometer sample, while
 * the main looper is advanced separately with idleFor. Some tests also sleep on the wall clock,
 * because parts of the detection follow real time. setUp adds the five sensor types and grants
 * every runtime permission before each test, so detectors can register and MainActivity requests
 * nothing.
 */
package com.prilelor.escort;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class CrashDetectorTest {
    /**
     * Standard gravity in m/s², the accelerometer magnitude of a phone at rest.
     */
    private static final float G = 9.81f;

    private Application app;
    private SensorManager sensors;
    /**
     * Collects messages from detectors built by startDetector; MainActivity's own detector opens
     * the countdown instead of adding here.
     */
    private final List<String> alarms = new ArrayList<>();
    // Sensor timestamps: one accelerometer sample every 20 ms.
    private long clockNs = 1_000_000_000L;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sensors = app.getSystemService(SensorManager.class);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT,
                Sensor.TYPE_PROXIMITY, Sensor.TYPE_STEP_DETECTOR}) {
            // Without these sensors, getDefaultSensor returns null under Robolectric and send
            // would build events with no sensor.
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        // Granted before any activity is built, so requestAppPermissions finds nothing missing and
        // onCreate starts the speed updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    private void send(int type, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        // Delivered synchronously to every listener registered for the sensor. clockNs moves only
        // in accel, so light, gyroscope and step events carry the last accelerometer timestamp.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(clockNs).build(), sensor);
    }

    private void accel(int samples, float x, float y, float z) {
        for (int i = 0; i < samples; i++) {
            // The clock advances before each send, so 30 samples cover 600 ms of sensor time.
            clockNs += 20_000_000L;
            send(Sensor.TYPE_ACCELEROMETER, x, y, z);
        }
    }

    private void gyro(float rate) {
        send(Sensor.TYPE_GYROSCOPE, rate, 0, 0);
    }

    private static void idleFor(double seconds) {
        // Runs the main-looper tasks due within the given time; 3.5 s becomes 3500 ms, and the
        // wall clock does not move.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    private CrashDetector startDetector() {
        // Each alarm message is added to alarms instead of opening a screen.
        CrashDetector detector = new CrashDetector(app, alarms::add);
        detector.start();
        return detector;
    }

    private MainActivity.NebulaBridge startApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Returns the bridge object MainActivity registered, so its calls act on that activity's
        // detector.
        return (MainActivity.NebulaBridge) shadowOf(MainActivity.mWebView).getJavascriptInterface("NebulaBridge");
    }

    private void assertCountdownOpened() {
        // getNextStartedActivity removes the intent it returns, so each call checks one start, and
        // a later assertNull confirms that nothing else started.
        Intent countdown = shadowOf(app).getNextStartedActivity();
        assertEquals(EmergencyCountdownActivity.class.getName(), countdown.getComponent().getClassName());
        assertEquals("medical", countdown.getStringExtra("sos_type"));
    }

    /** A phone at rest in a dark pocket-like place with the screen off falls, tumbling, and lands on its side. */
    private void fall() {
        // The sequence is: screen off at 10 lux, then 600 ms flat at 1 g, then 200 ms near free
        // fall at 1 m/s² while rotating at 3 rad/s, then one 25 m/s² spike, then 100 ms still with
        // gravity on x instead of z.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        send(Sensor.TYPE_LIGHT, 10f);
        gyro(0f);
        accel(30, 0, 0, G);
        gyro(3f);
        accel(10, 0, 0, 1f);
        accel(1, 0, 0, 25f);
        gyro(0f);
        accel(5, G, 0, 0);
    }

    private static SpeechRecognizer recognizer() {
        // Returns the newest recognizer Robolectric has created, so a session restarted after a
        // release appears as a different instance.
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    @Test
    public void heardKeywordOpensTheCountdownAtOnce() {
        startApp();
        // A screen-on with no pocket reading starts a voice session, and idling runs the posted
        // listen so that a recognizer exists.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(getMainLooper()).idle();

        Bundle heard = new Bundle();
        // The second candidate contains 救命, so the match ends the session and MainActivity's
        // callback starts the countdown.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("今天天气不错", "快来人救命啊")));
        shadowOf(recognizer()).triggerOnResults(heard);
        shadowOf(getMainLooper()).idle();

        assertCountdownOpened();
    }

    @Test
    public void fallWithSeniorModeOnOpensTheCountdown() {
        startApp().setSeniorFallMode(true);
        assertTrue(app.getSharedPreferences("NebulaPrefs", Context.MODE_PRIVATE).getBoolean("nebula_senior_fall_enabled", false));
        fall();
        idleFor(3.5);
        idleFor(1.5);
        // Five seconds after the fall, no countdown has started yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        // It has opened by 17 s after the fall.
        idleFor(12);
        assertCountdownOpened();
    }

    @Test
    public void fallIsNamedAndWalkingAwayOrPickingThePhoneUpCancelsIt() throws Exception {
        // Stored before the detector is built, so the mode comes from preferences rather than from
        // the bridge.
        app.getSharedPreferences("NebulaPrefs", Context.MODE_PRIVATE).edit().putBoolean("nebula_senior_fall_enabled", true).commit();
        CrashDetector detector = startDetector();
        assertTrue(detector.isSeniorFallModeEnabled());
        fall();
        idleFor(17.1);
        assertEquals(List.of("【突发急病疑似跌倒】"), alarms);
        detector.notifyUserInteraction("test");
        detector.stop();

        alarms.clear();
        detector = startDetector();
        fall();
        // Turning the screen on after the fall, as when the phone is picked up, keeps the alarm
        // from firing.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        idleFor(17.1);
        assertTrue(alarms.isEmpty());
        detector.stop();

        detector = startDetector();
        fall();
        // Three steps are sent about 2 s after the fall, 300 ms apart in real time, because
        // idleFor does not move the wall clock and the step check depends on it.
        Thread.sleep(2_050);
        for (int step = 0; step < 3; step++) {
            send(Sensor.TYPE_STEP_DETECTOR, 1f);
            Thread.sleep(300);
        }
        idleFor(17.1);
        assertTrue(alarms.isEmpty());
        detector.stop();
    }

    @Test
    public void droppedHeldPhoneRaisesTheDemoAlarmOnlyWithTheDemoTrackOn() throws Exception {
        // The demo preference is set through the bridge before the detector is built.
        startApp().setDemoTrackEnabled(true);
        CrashDetector detector = startDetector();
        // The phone is held still at 1 g for just over 3 s of wall-clock time, sampled every 50
        // ms, then falls for about 450 ms near 1 m/s², then hits with a 25 m/s² impact.
        long holdUntil = System.currentTimeMillis() + 3_100;
        while (System.currentTimeMillis() < holdUntil) {
            accel(1, 0, 0, G);
            Thread.sleep(50);
        }
        accel(1, 0, 0, G);
        long fallUntil = System.currentTimeMillis() + 450;
        while (System.currentTimeMillis() < fallUntil) {
            accel(1, 0, 0, 1f);
            Thread.sleep(30);
        }
        accel(1, 0, 0, 25f);
        // The alarm is already recorded when the impact sample returns, without any looper idling.
        assertEquals(List.of("【演示实测通道触发】"), alarms);
        detector.stop();
    }

    /** A GPS fix, a second after the last one on the device's clock. */
    private void drive(float speedMps) {
        // Looper time moves 1.1 s before each fix, so consecutive fixes are more than a second
        // apart on the device's clock.
        idleFor(1.1);
        fix(speedMps);
    }

    private void fix(float speedMps) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(speedMps);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp follows the looper clock, which idleFor advances; the
        // wall-clock time set above does not.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered to listeners registered with LocationManager, such as MainActivity's speed
        // listener, and the idle runs that delivery.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * 600 ms at rest lying flat, one 60 m/s² sample while spinning at 7 rad/s, then 100 ms at rest
     * with z equal to endZ; -G leaves the phone upside down and G right side up.
     */
    private void rolloverImpact(float endZ) {
        gyro(0f);
        accel(30, 0, 0, G);
        gyro(7f);
        accel(1, 0, 0, 60f);
        gyro(0f);
        accel(5, 0, 0, endZ);
    }

    @Test
    public void crashTrackNeedsSpeedFixesAndItsArbitrationDecidesThenCoolsDown() {
        startApp();
        // With no speed fixes yet, this impact opens nothing.
        rolloverImpact(-G);
        idleFor(12.1);
        assertNull(shadowOf(app).getNextStartedActivity());

        drive(10f);
        drive(10f);
        drive(0f);
        // After driving at 10 m/s and stopping, an impact that ends right side up still opens
        // nothing.
        rolloverImpact(G);
        idleFor(12.1);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The same driving history with an upside-down ending opens the countdown.
        rolloverImpact(-G);
        idleFor(12.1);
        assertCountdownOpened();

        // A second identical crash straight after the first is held off.
        rolloverImpact(-G);
        idleFor(12.1);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void closingTheAppDropsAPendingCrashArbitration() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        drive(10f);
        drive(10f);
        drive(0f);
        rolloverImpact(-G);
        // Destroying the activity during the 12 s wait stops its detector, so nothing starts
        // afterwards.
        main.pause().stop().destroy();
        idleFor(12.1);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Samples at 50 Hz as a phone delivers them: the wall clock and the looper keep pace, with a 0 m/s fix each second. */
    private void restInStep(double seconds, float x, float y, float z) throws InterruptedException {
        long start = System.currentTimeMillis();
        // Runs seconds * 10 ticks of 100 ms, each with 5 samples at 20 ms, so 12.1 s gives 121
        // ticks and 605 samples.
        for (int tick = 1; tick <= seconds * 10; tick++) {
            accel(5, x, y, z);
            // Sleeps until each tick's wall-clock deadline rather than a fixed 100 ms, so time
            // lost handling events does not build up.
            Thread.sleep(Math.max(0, start + tick * 100L - System.currentTimeMillis()));
            idleFor(0.1);
            // Every tenth tick sends a 0 m/s fix, which is one per second.
            if (tick % 10 == 0) fix(0f);
        }
    }

    @Test
    public void crashAtDrivingSpeedOpensTheCountdownWithTheWallClockInStep() throws Exception {
        startApp();
        gyro(0f);
        // The phone rests upright with gravity on y for 600 ms, then two fixes near 25 m/s arrive,
        // then 160 ms of large negative z readings while rotating at 3.94 rad/s, and finally it
        // settles with most of gravity on x.
        accel(30, 0, G, 0);
        drive(25.0f);
        drive(25.4f);
        gyro(3.94f);
        for (float z : new float[] {-50, -80, -110, -120, -105, -90, -60, -30}) accel(1, 0, G, z);
        gyro(0f);
        restInStep(12.1, 9.6f, 0.5f, 1.8f);
        assertCountdownOpened();
    }

    @Test
    public void escortScreenAndDrivingReachTheVoiceDetector() throws Exception {
        MainActivity.NebulaBridge bridge = startApp();
        PowerManager power = app.getSystemService(PowerManager.class);
        // The screen is off first, so only escort mode can start a session.
        shadowOf(power).setIsInteractive(false);

        bridge.setEscortMode(true);
        shadowOf(getMainLooper()).idle();
        SpeechRecognizer escort = recognizer();
        assertTrue(shadowOf(escort).getLastRecognizerIntent() != null);
        // In escort mode the recognizer survives screen-off.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();
        assertFalse(shadowOf(escort).isDestroyed());
        // Ending escort mode while the screen is still off destroys it.
        bridge.setEscortMode(false);
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(escort).isDestroyed());

        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(getMainLooper()).idle();
        SpeechRecognizer screenOn = recognizer();
        // A new recognizer is created because the earlier one was destroyed.
        assertNotSame(escort, screenOn);
        assertFalse(shadowOf(screenOn).isDestroyed());

        drive(10f);
        // Just over 3 s of wall-clock time separates the two 10 m/s fixes; after the second one,
        // the driving restriction has released the recognizer.
        Thread.sleep(3_050);
        drive(10f);
        assertTrue(shadowOf(screenOn).isDestroyed());
        // A slow fix lifts the restriction, and because the session is still open a new recognizer
        // starts.
        drive(0.5f);
        SpeechRecognizer afterDriving = recognizer();
        assertNotSame(screenOn, afterDriving);
        assertFalse(shadowOf(afterDriving).isDestroyed());

        // With voice SOS turned off, the recognizer is released, and neither screen-on nor escort
        // mode creates a new one afterwards.
        bridge.setVoiceSosEnabled(false);
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(afterDriving).isDestroyed());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        bridge.setEscortMode(true);
        shadowOf(getMainLooper()).idle();
        // The same instance is still the newest, so no recognizer was created.
        assertSame(afterDriving, recognizer());
    }

    @Test
    public void cancelledCountdownEndsListeningAndHoldsOffTheNextAlarm() {
        startApp();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(getMainLooper()).idle();
        SpeechRecognizer listening = recognizer();
        drive(10f);
        drive(10f);
        drive(0f);

        // The countdown is built directly, and its cancel button is found by its label text.
        Activity countdown = Robolectric.buildActivity(EmergencyCountdownActivity.class,
                new Intent(app, EmergencyCountdownActivity.class).putExtra("sos_type", "medical")).setup().get();
        TestViews.find(countdown.getWindow().getDecorView(), Button.class, "立即取消").performClick();
        shadowOf(getMainLooper()).idle();
        // The cancel reaches the running detector through mCrashDetector and stops voice
        // listening.
        assertTrue(shadowOf(listening).isDestroyed());

        rolloverImpact(-G);
        idleFor(12.1);
        // After the cancel, a crash that would otherwise open the countdown is held off.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
