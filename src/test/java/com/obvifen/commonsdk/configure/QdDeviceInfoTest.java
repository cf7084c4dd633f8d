/*
 * Checks QdDeviceInfo, a singleton, against Robolectric's shadowed system services. Before each
 * test, setUp clears the singleton field and the stub OAID and gives the wifi connection a known
 * MAC; start then builds the instance from the test's activity. Most tests set a shadow value,
 * call one getter, then change the shadow and call again on the same instance, which shows the
 * getter reads its source on every call. The string default is the expected answer wherever a
 * value is missing or not allowed.
 */
package com.obvifen.commonsdk.configure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.bun.miitmdid.core.MdidSdkHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QdDeviceInfoTest {
    private static final String WIFI_MAC = "a4:5e:60:12:34:56";

    private Activity activity;
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        // The static instance would otherwise outlive the test, and getInstance keeps the first
        // instance it made, so a later test would get one tied to an old activity.
        ReflectionHelpers.setStaticField(QdDeviceInfo.class, "instance", null);
        // With the stub's OAID unset, each test starts as a device without an ID service.
        MdidSdkHelper.deviceOaid = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // Tests that fall back to the MAC expect this value.
        shadowOf(wifi.getConnectionInfo()).setMacAddress(WIFI_MAC);
    }

    private QdDeviceInfo start() {
        return QdDeviceInfo.getInstance(activity);
    }

    @Test
    public void getInstanceThrowsBeforeInitAndThenKeepsTheFirstInstance() {
        // Before any instance exists, the no-argument getInstance is expected to throw
        // NullPointerException; fail catches the case where it returns instead.
        try {
            QdDeviceInfo.getInstance();
            fail();
        } catch (NullPointerException expected) {
        }
        QdDeviceInfo first = start();
        assertSame(first, QdDeviceInfo.getInstance());
        // A new activity does not replace the instance, because the first call wins.
        assertSame(first, QdDeviceInfo.getInstance(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @Test
    public void theInstanceDoesNotKeepAFinishedActivity() {
        // Passes only if nothing the instance holds keeps the activity strongly reachable once the
        // activity is destroyed.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        WeakReference<Activity> finished = new WeakReference<>(controller.get());
        QdDeviceInfo.getInstance(controller.get());
        controller.pause().stop().destroy();
        // Drops the test's own strong reference, so only references held elsewhere could keep the
        // activity alive.
        controller = null;
        // System.gc is only a request, so it is retried up to 20 times and stops once the
        // reference clears.
        for (int i = 0; i < 20 && finished.get() != null; i++) {
            System.gc();
        }
        assertNull(finished.get());
    }

    @Test
    public void deviceInfoHoldsEveryEntry() {
        Map<String, String> info = start().getDeviceInfo();
        // The key set is compared exactly, so an added or a missing key fails the test, even when
        // that key's value is null.
        assertEquals(new HashSet<>(Arrays.asList("operate_system", "device_type", "system_version",
                "network_type", "imei", "serialnumber", "client_uuid", "mac_addr", "is_emulator",
                "operator_name", "resolution", "android_id", "device_type_ex", "tel_num", "oaid")), info.keySet());
        assertEquals("android", info.get("operate_system"));
    }

    @Test
    public void oaidComesFromTheMsaServiceWhenItHasOne() {
        // With deviceOaid null, the stub passes a null supplier, so the oaid key is present with a
        // null value.
        assertNull(start().getDeviceInfo().get("oaid"));

        // Clears the singleton so that start builds a fresh instance after the new OAID has been
        // set.
        ReflectionHelpers.setStaticField(QdDeviceInfo.class, "instance", null);
        MdidSdkHelper.deviceOaid = "7f3c2a9e-oaid-of-this-device";
        assertEquals("7f3c2a9e-oaid-of-this-device", start().getDeviceInfo().get("oaid"));
    }

    @Test
    public void macAddressPrefersWifiAndScansInterfacesForThePlaceholder() {
        QdDeviceInfo deviceInfo = start();
        assertEquals(WIFI_MAC, deviceInfo.getLocalMacAddress());

        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // 02:00:00:00:00:00 is the fixed value that newer Android returns for the wifi MAC. For
        // it, getLocalMacAddress is expected to give what the static getMACAddress finds when it
        // scans the network interfaces.
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:00:00:00");
        assertEquals(QdDeviceInfo.getMACAddress(), deviceInfo.getLocalMacAddress());
    }

    @Test
    public void buildIdentityReadsDefaultForAnEmptyPart() {
        ShadowBuild.setModel("SM-G991B");
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setBrand("samsung");
        assertEquals("SM-G991B", QdDeviceInfo.getDevType());
        // model|manufacturer|brand, with the model first; manufacturer and brand are equal here,
        // so their order is not checked.
        assertEquals("SM-G991B|samsung|samsung", QdDeviceInfo.getDevTypeEx());
        assertEquals(android.os.Build.VERSION.RELEASE, QdDeviceInfo.getSystemVersion());

        ShadowBuild.setModel("");
        // An empty model becomes default, both on its own and inside the joined string.
        assertEquals("default", QdDeviceInfo.getDevType());
        assertEquals("default|samsung|samsung", QdDeviceInfo.getDevTypeEx());
    }

    @Test
    public void emulatorFollowsTheBasebandAndSerialIsReadFromTheProperty() {
        QdDeviceInfo deviceInfo = start();
        ShadowSystemProperties.override("gsm.version.baseband", "1.0.0.0");
        assertEquals("1", deviceInfo.isEmulator());
        ShadowSystemProperties.override("gsm.version.baseband", " ");
        assertEquals("1", deviceInfo.isEmulator());
        ShadowSystemProperties.override("gsm.version.baseband", "g5123b-97927-220922");
        assertEquals("0", deviceInfo.isEmulator());

        ShadowSystemProperties.override("ro.serialno", "R5CR10ABCDE");
        // The static getSerialNumber is expected to read ro.serialno.
        assertEquals("R5CR10ABCDE", QdDeviceInfo.getSerialNumber());
    }

    @Test
    public void imeiTakesTheFirst15CharacterSlotElseTheMac() {
        QdDeviceInfo deviceInfo = start();
        // Both slots hold 15 characters, so slot 0 wins. The first call also requests
        // READ_PHONE_STATE from the activity.
        shadowOf(telephony).setImei(0, "356938035643809");
        shadowOf(telephony).setImei(1, "356938035643817");
        assertEquals("356938035643809", deviceInfo.getIMEI());
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A 5-character slot 0 is passed over for slot 1.
        shadowOf(telephony).setImei(0, "12345");
        assertEquals("356938035643817", deviceInfo.getIMEI());

        shadowOf(telephony).setImei(1, "");
        // With no slot of 15 characters left, the wifi MAC is returned.
        assertEquals(WIFI_MAC, deviceInfo.getIMEI());

        // The permission is asked for once per instance.
        ReflectionHelpers.setField(shadowOf(activity), "lastRequestedPermission", null);
        // The shadow's record was cleared first, so a null record afterwards shows that neither
        // getIMEI nor getDeviceId asks again on this instance.
        deviceInfo.getIMEI();
        deviceInfo.getDeviceId();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void clientUuidIsFixedByItsInputs() {
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(telephony).setSimSerialNumber("89860318640220133897");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The device ID, SIM serial and ANDROID_ID are set before start, so they are all in place
        // for the first getDeviceId.
        QdDeviceInfo deviceInfo = start();
        String uuid = deviceInfo.getDeviceId();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The same inputs give the same uuid.
        assertEquals(uuid, deviceInfo.getDeviceId());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5b2a0c3e1f4d6a78");
        // Changing only ANDROID_ID changes the uuid on the same instance, so the uuid is derived
        // from ANDROID_ID on each call, not cached.
        assertNotEquals(uuid, deviceInfo.getDeviceId());
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        QdDeviceInfo deviceInfo = start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives default.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("default", deviceInfo.getNetworkType());

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0, null));
        assertEquals("wifi", deviceInfo.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, null));
        assertEquals("2g", deviceInfo.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, null));
        assertEquals("3g", deviceInfo.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, null));
        assertEquals("4g", deviceInfo.getNetworkType());
        // For an unknown subtype, the name decides: WCDMA gives upper-case 3G, unlike the
        // lower-case values from the subtype table.
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, "WCDMA"));
        assertEquals("3G", deviceInfo.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, "NR"));
        // NR comes back as its subtype name.
        assertEquals("NR", deviceInfo.getNetworkType());
    }

    /**
     * Builds a connected NetworkInfo; the subtype name is set only when one is given, for the
     * cases where the code under test reads getSubtypeName.
     */
    private static NetworkInfo network(int type, int subtype, String subtypeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
        if (subtypeName != null) {
            info.setSubtype(subtype, subtypeName);
        }
        return info;
    }

    @Test
    public void operatorAndPhoneNumberNeedReadPhoneState() {
        shadowOf(telephony).setSimOperatorName("China Mobile");
        shadowOf(telephony).setLine1Number("+8613800138000");
        QdDeviceInfo deviceInfo = start();
        assertTrue(deviceInfo.checkPermissions(Manifest.permission.READ_PHONE_STATE));
        // The activity's package declares READ_PHONE_STATE but not CAMERA.
        assertFalse(deviceInfo.checkPermissions(Manifest.permission.CAMERA));
        assertEquals("China Mobile", deviceInfo.getOperatorName());
        assertEquals("+8613800138000", deviceInfo.getTel());

        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .requestedPermissions = new String[0];
        // Emptying the package's requested permissions turns the check false, so checkPermissions
        // follows the declared list; after that, operator name and phone number fall back to
        // default.
        assertFalse(deviceInfo.checkPermissions(Manifest.permission.READ_PHONE_STATE));
        assertEquals("default", deviceInfo.getOperatorName());
        assertEquals("default", deviceInfo.getTel());
    }

    @Test
    public void resolutionIsWidthByHeight() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setWidth(1080);
        shadowOf(wm.getDefaultDisplay()).setHeight(2340);
        // Width first, joined by *, so 1080 wide and 2340 high give 1080*2340.
        assertEquals("1080*2340", start().getPhoneResolution());
    }

    @Test
    public void androidIdIsTheSecureSettingOrDefault() {
        QdDeviceInfo deviceInfo = start();
        assertEquals("default", deviceInfo.getAndroidId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The same instance sees the new setting, so the Android ID is read on every call.
        assertEquals("9774d56d682e549c", deviceInfo.getAndroidId());
    }

    @Test
    public void comDevIdIsStoredAndRenewedOnlyWhenPreferencesAreCleared() {
        QdDeviceInfo deviceInfo = start();
        String id = deviceInfo.getComDevID();
        // 32 lower-case hex characters, the shape md5Digest produces.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        SharedPreferences prefs = activity.getSharedPreferences("commonsdk_share_data", Context.MODE_PRIVATE);
        // Reads the SDK's own preferences file directly, to prove the ID was stored under
        // com_device_id.
        assertEquals(id, prefs.getString("com_device_id", null));
        assertEquals(id, deviceInfo.getComDevID());

        // commit writes at once, so the next getComDevID finds no stored ID and generates one that
        // differs from the first.
        prefs.edit().clear().commit();
        String renewed = deviceInfo.getComDevID();
        assertTrue(renewed, renewed.matches("[0-9a-f]{32}"));
        assertNotEquals(id, renewed);
    }
}
