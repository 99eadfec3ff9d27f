package com.allarix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;

import com.fh.util.Common;
import com.fh.util.MsgCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

/** The phone's tilt becomes MOTION_VALUE messages; the channels follow it only in tilt mode. */
@RunWith(RobolectricTestRunner.class)
public class MotionViewTest {

    @Test
    public void tiltBecomesChannelsOnlyWhileTiltModeIsOn() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        MotionView motionView = new MotionView(context);
        final List<Bundle> sent = new ArrayList<Bundle>();
        motionView.setMsgCallback(new MsgCallback() {
            @Override
            public void onCallback(Message msg) {
                assertEquals(Common.MOTION_VALUE, msg.what);
                sent.add(msg.getData());
            }
        });
        motionView.startSensor();
        // Right edge down by about 53 degrees (screen upright): past full stick.
        float[] rightDown = {-7.85f, 0f, 5.9f};

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(rightDown).build());
        motionView.setGrayFlagr(true);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(rightDown).build());

        assertEquals(2, sent.size());
        assertEquals(0x80, sent.get(0).getByte("Channel1") & 0xff);
        assertEquals(90, sent.get(0).getInt("degree"));
        assertEquals(255, sent.get(1).getByte("Channel1") & 0xff);
        assertEquals(0x80, sent.get(1).getByte("Channel2") & 0xff);
        assertFalse(sent.get(1).getBoolean("step"));

        motionView.finishSensor();
        assertFalse(sensors.hasListener(motionView));
    }
}
