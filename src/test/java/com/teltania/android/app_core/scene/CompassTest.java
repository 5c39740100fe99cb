/*
 * Feeds synthetic accelerometer and magnetometer events through ShadowSensorManager to the scene
 * page's compass views and to OrientationSensor. setUp registers one sensor of each kind on the
 * app's SensorManager, and heading() always sends the accelerometer event before the magnetometer
 * one, an order the last test relies on. The first test also places the device with a simulated
 * location and reads distance, bearing and azimuth from the page's private fields. The two
 * OrientationSensor tests check when a listener hears of a turn: the first reading, turns of more
 * than five degrees, and nothing after stop().
 */
package com.teltania.android.app_core.scene;

import static com.teltania.android.app_core.scene.ScenePlayerTest.field;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.compass.CompassDrawable;
import com.teltania.android.app_core.sensor.OrientationSensor;
import com.teltania.android.app_core.site.activity.SceneActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The compass and radar of the scene page, and the orientation sensor helper, fed by the device's sensors. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    /**
     * sendSensorEventToListeners on this shadow reaches whatever listeners the code under test
     * registered with the SensorManager.
     */
    ShadowSensorManager sensors;
    Sensor accelerometer, magnetometer;

    @Before
    public void setUp() {
        Application app = AppContext.getInstance().getApp();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Added in setUp, so both sensors exist before any view or OrientationSensor looks them
        // up.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
    }

    /** The phone lies flat, its top turned the given degrees east of magnetic north. */
    void heading(double degrees) {
        // Gravity along z alone means lying flat. The field's horizontal part has strength 22,
        // with x = -22·sin a and y = 22·cos a: at 0° it points up the screen (+y), at 90° it
        // points to -x, which is what a phone whose top faces east reads.
        double a = Math.toRadians(degrees);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                .setValues(new float[] {(float) (-22 * Math.sin(a)), (float) (22 * Math.cos(a)), -40}).build());
    }

    @Test
    public void theCompassAndRadarTurnWithThePhoneAndPointAtTheScene() throws Exception {
        LocationManager lm = TestSupport.locationOn();
        new ScenePlayerTest().setUp();
        SceneActivity a = ScenePlayerTest.open(102, 2, false, false, false).get();
        a.findViewById(R.id.buttonCompass).performClick();
        // Idling lets the click's effect show the compass layout.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutCompass).getVisibility());

        // At the foot of the tower: the Bell Room lies about 32 m to the north-east.
        shadowOf(lm).simulateLocation(AutoPlayTest.at(45.4631, 9.1912));
        CompassDrawable compass = field(a, "compassView");
        // The distance stays at 0 until the first fix is handled; after a positive value, one more
        // second lets the views settle.
        TestSupport.await("the distance", () -> compass.getDistance() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Within 2 m and 2°: 32 m away at bearing 46°, and the radar shows the same bearing.
        assertEquals(32, compass.getDistance(), 2);
        assertEquals(46, compass.getTargetBearing(), 2);
        assertEquals(46, ((CompassDrawable) field(a, "radarView")).getTargetBearing(), 2);

        heading(90);
        // 300 ms of main-clock time lets the views take up the new heading: both drawables'
        // azimuth and the radar view's rotation field read 90 within 0.5°.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(90, compass.getAzimuth(), 0.5);
        assertEquals(90, ((CompassDrawable) field(a, "radarView")).getAzimuth(), 0.5);
        assertEquals(90, (float) field(field(a, "sceneRadarView"), "rotation"), 0.5);
    }

    @Test
    public void theOrientationSensorReportsTurnsOfMoreThanFiveDegrees() {
        OrientationSensor orientation = new OrientationSensor();
        List<Integer> reported = new ArrayList<>();
        orientation.setListener((azimuth, pitch, roll) -> reported.add(Math.round(azimuth)));
        orientation.start();
        // The first heading gives a report; later ones are compared against earlier headings.
        heading(90);
        assertEquals(90, (int) reported.get(reported.size() - 1));
        reported.clear();
        // 94 is 4° from 90, not more than 5, so nothing is reported.
        heading(94);
        assertEquals(List.of(), reported);
        // 100 is more than 5° from both 90 and 94, so it is reported.
        heading(100);
        assertEquals(List.of(100), reported);
        orientation.stop();
        // After stop() the listeners are gone, so a turn to 180 adds nothing.
        heading(180);
        assertEquals(List.of(100), reported);
    }

    @Test
    public void theOrientationSensorReportsNoHeadingBeforeBothSensorsHaveRead() {
        OrientationSensor orientation = new OrientationSensor();
        List<Integer> reported = new ArrayList<>();
        orientation.setListener((azimuth, pitch, roll) -> reported.add(Math.round(azimuth)));
        orientation.start();
        // The accelerometer reads first, the magnetometer after it: only the second gives a heading.
        heading(90);
        // Exactly one report for the pair of events.
        assertEquals(List.of(90), reported);
        orientation.stop();
    }
}
