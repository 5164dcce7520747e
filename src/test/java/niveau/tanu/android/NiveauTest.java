/*
 * Robolectric tests that drive the Niveau activity with simulated accelerometer readings, clicks
 * and menu items, then check what its level view draws, plus its toasts, vibration, alarm player,
 * sensor listener and wake lock. Each test calls start, which builds a fresh activity and hands it
 * one reading, and tilt then feeds later readings to that same activity. readouts draws the level
 * view onto new 480×600 canvases and sorts the texts of the last frame into x and y by where they
 * are drawn. The assert helpers compare those texts with exact or approximate degrees. The phone
 * setup registers the accelerometer and the alarm sound, so it runs before any activity is built.
 */
package niveau.tanu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NiveauTest {

    /**
     * Shared by every test; controller and activity are replaced each time start is called.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ActivityController<Niveau> controller;
    private Niveau activity;

    @Before
    public void phone() {
        // Registered before any activity is built, so the activity can find an accelerometer to
        // listen to.
        shadowOf(sensorManager).addSensor(accelerometer);
        // Gives the default alarm sound a known duration of 1000 ms and no preparation delay, so
        // the player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // a call in the wrong state puts the player in error, as on a phone
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /** Starts Niveau (again) and hands it one accelerometer reading, in m/s². */
    private void start(float x, float y) {
        // setup takes the activity through resume, so the reading sent next reaches its listener.
        controller = Robolectric.buildActivity(Niveau.class).setup();
        activity = controller.get();
        tilt(x, y);
    }

    private void tilt(float x, float y) {
        // z stays at 9.81 m/s², close to the phone lying flat, so only x and y tilt it.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, 9.81F}).build());
    }

    private View levelView() {
        // The level view is the second child of the lock image's grandparent; the tests below cast
        // it to Niveau.NiveauView.
        return ((ViewGroup) activity.imgLock.getParent().getParent()).getChildAt(1);
    }

    /** Draws the level view frames times; gives the last frame's readouts, x then y, null where not drawn. */
    private String[] readouts(int frames) {
        Canvas canvas = null;
        for (int i = 0; i < frames; i++) {
            // A fresh canvas per frame means only the last frame's text history is read.
            canvas = new Canvas(Bitmap.createBitmap(480, 600, Bitmap.Config.ARGB_8888));
            levelView().draw(canvas);
        }
        ShadowCanvas drawn = shadowOf(canvas);
        String[] readouts = new String[2];
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = drawn.getDrawnTextEvent(i);
            // Readouts sit only at a quarter (120) and three quarters (360) of the width, so
            // position alone tells x from y.
            assertTrue(text.x == 480 / 4 || text.x == 480 * 3 / 4);
            readouts[text.x == 480 / 4 ? 0 : 1] = text.text;
        }
        return readouts;
    }

    /** The smoothed reading stops within 0.1 m/s² of the sensor's, that is within 0.6°. */
    private void assertReadsAbout(float x, float y) {
        // Forty frames leave the smoothing time to settle before reading.
        String[] readouts = readouts(40);
        assertEquals(x, Float.parseFloat(readouts[0].replace("\u00B0", "")), 0.61F);
        assertEquals(y, Float.parseFloat(readouts[1].replace("\u00B0", "")), 0.61F);
    }

    private void assertReads(String x, String y) {
        String[] readouts = readouts(40);
        assertEquals(x + "\u00B0", readouts[0]);
        assertEquals(y + "\u00B0", readouts[1]);
    }

    private long vibration() {
        // Length of the latest vibration in ms, or 0 when none was asked for.
        return shadowOf(activity.vibreur).getMilliseconds();
    }

    @Test
    public void tiltDrawsBothReadoutsInStepsOfAFifthOfADegree() {
        start(1.0F, -0.5F);
        // A reading of 1.0 and -0.5 m/s² is pinned to exact strings, both multiples of 0.2°.
        assertReads("6.2", "-3.0");
    }

    @Test
    public void lockFreezesTheReadingUntilUnlocked() {
        start(1.0F, -0.5F);
        activity.imgLock.performClick();
        assertEquals("Lock", ShadowToast.getTextOfLatestToast());
        // A lock click vibrates for 100 ms while the beep is off.
        assertEquals(100, vibration());
        tilt(-1.0F, 0.5F);
        // The opposite tilt leaves the locked readouts unchanged.
        assertReads("6.2", "-3.0");

        activity.imgLock.performClick();
        assertEquals("Unlock", ShadowToast.getTextOfLatestToast());
        tilt(-1.0F, 0.5F);
        assertReadsAbout(-6.2F, 3.0F);
    }

    @Test
    public void beepSoundsTheAlarmWhileLevel() {
        start(0, 0);
        activity.imgBeep.performClick();
        assertEquals("Beep on", ShadowToast.getTextOfLatestToast());
        // One drawn frame at level is enough to start the looping alarm.
        readouts(1);
        assertTrue(activity.mMediaPlayer.isPlaying());
        assertTrue(activity.mMediaPlayer.isLooping());
        tilt(1.0F, 0);
        // The alarm stops only once the smoothed reading has moved off level.
        readouts(40);
        assertFalse(activity.mMediaPlayer.isPlaying());
        activity.imgBeep.performClick();
        assertEquals("Beep off", ShadowToast.getTextOfLatestToast());

        start(0, 0);
        activity.imgBeep.performClick();
        readouts(1);
        assertTrue(activity.mMediaPlayer.isPlaying());
        controller.pause();
        assertFalse(activity.mMediaPlayer.isPlaying());

        // once paused, or switched off and on again off level, the alarm still sounds at level,
        // here on its edge
        controller.resume();
        readouts(1);
        assertTrue(activity.mMediaPlayer.isPlaying());
        // Kept so the test can check that switching the beep off releases this player.
        MediaPlayer first = activity.mMediaPlayer;
        activity.imgBeep.performClick();
        readouts(1);
        tilt(0, 1.0F);
        activity.imgBeep.performClick();
        // Switching the beep off while off level leaves the first player in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        readouts(40);
        controller.pause().resume();
        // At 8.0 m/s² the y axis is past 46° and has no readout.
        tilt(0, 8.0F);
        readouts(40);
        assertTrue(activity.mMediaPlayer.isPlaying());
        controller.pause().destroy();
        // Destroying the activity releases the current player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mMediaPlayer).getState());
    }

    @Test
    public void tareZeroesTheReadingAndIsKeptAcrossRestarts() {
        start(1.0F, -0.5F);
        readouts(1);
        // Menu.FIRST tares, FIRST + 1 resets and FIRST + 2 opens info.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        assertReadsAbout(0, 0);
        // A new activity reads exactly zero, so the tare was stored rather than held in memory.
        start(1.0F, -0.5F);
        assertReads("0.0", "0.0");

        // past 45 degrees on x the earlier x tare stays; y takes the new one
        tilt(8.0F, 0.3F);
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        // Reading 0,0 here means x still uses the first tare of 1.0 while y uses the new 0.3.
        start(1.0F, 0.3F);
        assertReads("0.0", "0.0");
    }

    @Test
    public void resetForgetsTheTare() {
        start(1.0F, -0.5F);
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        // The reset comes right after the tare, so the restart below shows the untared 6.2 and
        // -3.0.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        start(1.0F, -0.5F);
        assertReads("6.2", "-3.0");
    }

    @Test
    public void infoMenuOpensTheInfoScreen() {
        start(0, 0);
        shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NiveauInfo.class.getName(), started.getComponent().getClassName());
        NiveauInfo info = Robolectric.buildActivity(NiveauInfo.class, started).setup().get();
        // Both info texts must match the string resources exactly.
        assertEquals(info.getString(R.string.info_version), ((TextView) info.findViewById(R.id.TextViewInfo)).getText().toString());
        assertEquals(info.getString(R.string.info_text), ((TextView) info.findViewById(R.id.TextView03)).getText().toString());
    }

    @Test
    public void sensorAndBrightScreenOnlyWhileShown() {
        start(0, 0);
        // The listener and the held wake lock are present after resume and gone after pause.
        assertTrue(shadowOf(sensorManager).hasListener((Niveau.NiveauView) levelView(), accelerometer));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause();
        assertFalse(shadowOf(sensorManager).hasListener((Niveau.NiveauView) levelView(), accelerometer));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void displayRotationMapsTheAxes() {
        // At 90° the x readout shows the y axis negated (3.0) and the y readout shows x (6.2). At
        // 180° both are negated, and at 270° x shows y (-3.0) and y shows x negated (-6.2).
        String[][] expected = {{"3.0", "6.2"}, {"-6.2", "3.0"}, {"-3.0", "-6.2"}};
        int[] rotations = {Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        for (int i = 0; i < rotations.length; i++) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotations[i]);
            start(1.0F, -0.5F);
            assertReads(expected[i][0], expected[i][1]);
        }
    }

    @Test
    public void axisPast46DegreesHasNoReadout() {
        start(8.0F, 0);
        String[] readouts = readouts(1);
        // 8.0 m/s² on x draws no x text at all, while y still reads 0.0.
        assertNull(readouts[0]);
        assertEquals("0.0\u00B0", readouts[1]);
    }

    @Test
    public void withBeepOnUserActionsDoNotVibrate() {
        start(1.0F, 0);
        activity.imgBeep.performClick();
        activity.imgLock.performClick();
        // With the beep on, the lock click does not vibrate, so the latest length stays 0.
        assertEquals(0, vibration());
    }
}
