/*
 * Builds a real Activity under Robolectric, hands it to QdDeviceInfo.getInstance, then prints the
 * package name, the device info map and the stored device ID. It asserts nothing, so it passes
 * whenever none of these calls throws.
 */
package com.obvifen.commonsdk;

import android.app.Activity;

import com.obvifen.commonsdk.configure.QdDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The caller's part, as an app does it from its Activity. Run it with
 * mvn -B test -Dtest=DeviceInfoExample
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoExample {

    @Test
    public void printDeviceInfo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QdDeviceInfo deviceInfo = QdDeviceInfo.getInstance(activity);
        System.out.println("package: " + activity.getPackageName());
        System.out.println("device info: " + deviceInfo.getDeviceInfo());
        System.out.println("device ID: " + deviceInfo.getComDevID());
    }
}
