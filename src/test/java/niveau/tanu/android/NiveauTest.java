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
import org.robolectric.shadow.api.Shadow;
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

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ActivityController<Niveau> controller;
    private Niveau activity;

    @Before
    public void phone() {
        shadowOf(sensorManager).addSensor(accelerometer);
    }

    @Test
    public void infoMenuOpensTheInfoScreen() {
        controller = Robolectric.buildActivity(Niveau.class).setup();
        activity = controller.get();
        shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NiveauInfo.class.getName(), started.getComponent().getClassName());
        NiveauInfo info = Robolectric.buildActivity(NiveauInfo.class, started).setup().get();
        assertEquals(info.getString(R.string.info_version), ((TextView) info.findViewById(R.id.TextViewInfo)).getText().toString());
        assertEquals(info.getString(R.string.info_text), ((TextView) info.findViewById(R.id.TextView03)).getText().toString());
    }
}
