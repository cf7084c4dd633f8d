/*
 * Collects identifiers and properties of the running Android device into a flat string map. The
 * single instance is created by getInstance(Context), which keeps the application context for
 * system services and a weak reference to the passed context for permission prompts, and also
 * starts MiitHelper.getDeviceIds; getInstance() only hands back that instance. getDeviceInfo calls
 * each getter in turn and then merges the MiitHelper oaid value. Most getters substitute "default"
 * or a fixed MAC string when a value is missing, and several reach hidden system properties or
 * per-slot telephony methods through reflection, catching the failures.
 */
package com.obvifen.commonsdk.configure;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.obvifen.commonsdk.msa.MiitHelper;
import com.obvifen.commonsdk.util.Md5;
import com.obvifen.commonsdk.util.SharedPreferencesUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class QdDeviceInfo {
    /**
     * Application context, used for every system-service, settings and preference lookup so the
     * instance does not pin the caller's Activity.
     */
    private Context mContext = null;
    /**
     * Context given at creation, held weakly; on API 23 and later getIMEI and getDeviceId cast it
     * to Activity to request the phone-state permission.
     */
    private WeakReference<Context> mActivity = null;
    private static QdDeviceInfo instance = null;
    private final static String TAG = QdDeviceInfo.class.getName();
    /**
     * Shared by getIMEI and getDeviceId, so whichever of them runs first on API 23 and later
     * issues the permission request and the other skips it.
     */
    private boolean permissionCheckBoolean = false;

    private QdDeviceInfo(Context context) {
        this.mContext = context.getApplicationContext();
        this.mActivity = new WeakReference<Context>(context);
    }

    /**
     * Only valid after getInstance(Context) has created the instance; called first, it logs an
     * error and throws NullPointerException.
     */
    public static QdDeviceInfo getInstance() {
        if (instance == null) {
            Log.e(TAG, "QdDeviceInfo has not been initialized!");
            throw new NullPointerException();
        }
        return instance;
    }

    /**
     * The first call creates the instance and starts MiitHelper.getDeviceIds with the given
     * context. Later calls ignore their context, only log, and return the existing instance.
     */
    public static QdDeviceInfo getInstance(Context context) {
        if (instance != null) {
            Log.e(TAG, "QdDeviceInfo has been initialized!");
        } else {
            instance = new QdDeviceInfo(context);
            MiitHelper.getDeviceIds(context);
        }
        return instance;
    }

    /**
     * Each value is computed at call time, so the permission prompt in getIMEI can fire from here.
     * The client_uuid key holds the getDeviceId result. MSA values are merged last with putAll, so
     * a key of the same name would replace the earlier entry.
     */
    public Map<String, String> getDeviceInfo() {
        Map<String, String> deviceParams = new HashMap<String, String>();
        deviceParams.put("operate_system", "android");
        deviceParams.put("device_type", getDevType());
        deviceParams.put("system_version", getSystemVersion());
        deviceParams.put("network_type", getNetworkType());
        deviceParams.put("imei", getIMEI());
        deviceParams.put("serialnumber", getSerialNumber());
        deviceParams.put("client_uuid", getDeviceId());
        deviceParams.put("mac_addr", getLocalMacAddress());
        deviceParams.put("is_emulator", isEmulator());
        deviceParams.put("operator_name", getOperatorName());
        deviceParams.put("resolution", getPhoneResolution());
        deviceParams.put("android_id", getAndroidId());
        deviceParams.put("device_type_ex", getDevTypeEx());
        deviceParams.put("tel_num", getTel());

        deviceParams.putAll(getMSAInfo(mContext));
        return deviceParams;
    }

    /**
     * 优先通过wifi获取mac地址，获取失败时通过遍历网卡的方式获取
     */
    public String getLocalMacAddress() {
        String mac_s = "02:00:00:00:00:00";//默认无法获取mac
        WifiManager wifimanage = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);//获取wifi管理器
        if (wifimanage == null) {//没有获取到wifi管理器，停止wifi获取mac操作
            return mac_s;
        }
        WifiInfo wifiinfo = wifimanage.getConnectionInfo();//获取wifi连接信息
        if (wifiinfo == null) {//没有获取到连接信息，停止wifi获取mac操作
            return mac_s;
        }
        mac_s = wifiinfo.getMacAddress();//获得mac地址
        if (mac_s == null || mac_s.equals("") || mac_s.equals("00:00:00:00:00:00") || mac_s.equals(":::::") || mac_s.equals("02:00:00:00:00:00")) {//通过wifi信息没有获取到mac，尝试下面的方式
            // With a placeholder or missing Wi-Fi MAC, the interface scan decides. An empty scan
            // result is replaced by the fallback, and a non-empty one is kept, taken from a
            // repeated call.
            mac_s = getMACAddress();
            if (mac_s == null || mac_s.equals("")) {
                mac_s = "02:00:00:00:00:00";//两种方法都没有获取到mac，初始化mac地址为默认mac
            } else {
                mac_s = getMACAddress();
            }
        }
        return mac_s;
    }

    /**
     * 获取mac地址
     */
    public static String getMACAddress() {
        String mac_s = "02:00:00:00:00:00";//默认无法获取mac,
        byte[] mac;
        try {
            Iterator<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
            while (interfaces.hasNext()) {
                NetworkInterface ni = interfaces.next();
                mac = ni.getHardwareAddress();
                if (mac != null) {
                    StringBuilder buf = new StringBuilder();
                    // Each byte becomes two upper-case hex digits plus a colon. A Byte argument is
                    // formatted unsigned, so the bytes 0x0A and -1 give "0A:FF:" before the
                    // trailing colon is removed.
                    for (int idx = 0; idx < mac.length; idx++)
                        buf.append(String.format("%02X:", mac[idx]));
                    if (buf.length() > 0)
                        buf.deleteCharAt(buf.length() - 1);
                    mac_s = buf.toString();
                    Log.e("getMACAddress", mac_s);
                    // A zero-length hardware address yields "", which does not stop the loop, so
                    // the scan moves on to the next interface.
                    if (!mac_s.equals("")) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        }

        return mac_s;
    }

    public static String getSystemVersion() {
        if (Build.VERSION.RELEASE == null || Build.VERSION.RELEASE.equals("")) {
            return "default";
        } else {
            return Build.VERSION.RELEASE;
        }
    }

    public static String getDevType() {
        if (Build.MODEL == null || Build.MODEL.equals("")) {
            return "default";
        } else {
            return Build.MODEL;
        }
    }

    /**
     * This is a tricky thing, which look into system property.
     */
    public String isEmulator() {
        // Check the baseband version system property; emulators report none
        // or a placeholder value.
        String ver = getProperty("gsm.version.baseband");
        // A property that cannot be read at all counts as an emulator too. The results are the
        // strings "1" and "0", not booleans.
        if (ver == null) {
            Log.e(TAG, "isEmulator: null");
            return "1";
        }
        Log.e(TAG, "isEmulator: " + ver);
        if (ver.contains("1.0.0.0") || ver.trim().equals("")) {
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * Calls the hidden static android.os.SystemProperties.get(String) through reflection. A
     * missing class or method, or any other throwable, returns null, and so does a null result.
     */
    public static String getProperty(String name) {
        String property = null;
        try {
            Class<?> systemProperties = Class
                    .forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", String.class);
            Object obj = getMethod.invoke(null, name);
            if (obj != null) {
                property = (String) obj;
            }
        } catch (Throwable e) {
            return null;
        }
        return property;

    }

    /**
     * Uses the two-argument get with "unknown" as its default, so an absent ro.serialno yields
     * "unknown". Only a reflection failure, which is logged, leaves null and produces "default".
     * The receiver passed to invoke is ignored because the method is static.
     */
    public static String getSerialNumber() {
        String serial = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            serial = (String) (get.invoke(c, "ro.serialno", "unknown"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (serial == null) {
            return "default";
        } else {
            return serial;
        }
    }


    /**
     * 获取msa相关的数据
     */
    public static Map<String, String> getMSAInfo(Context context) {
        Map<String, String> msaInfo = new HashMap<>();
        msaInfo.put("oaid", MiitHelper.oaid);
        return msaInfo;
    }

    /**
     * Yields an empty string when the map is null, lacks the key, or maps it to null; otherwise it
     * returns the stored value.
     */
    private static String getStringForMapByKey(Map<String, String> map, String key) {
        if (map == null || !map.containsKey(key) || map.get(key) == null) {
            return "";
        } else {
            return map.get(key);
        }
    }

    public String getIMEI() {
        // On API 23 and later the permission prompt is shown at most once per instance, because
        // the flag is set whether or not it was granted. The context must then be an Activity, or
        // the cast throws. Only a weak reference to it is kept, so once it has been collected no
        // prompt is shown. The request is asynchronous, so this call continues without waiting for
        // the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity activity = (Activity) mActivity.get();
            if (!permissionCheckBoolean && activity != null) {
                activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 10);
            }
            permissionCheckBoolean = true;
        }
        String imei1 = "", imei2 = "";
        // Both slots are tried with getImei(int) first. If either lookup throws, both slots are
        // retried with getDeviceId(int). A value set before the failure remains unless the retry
        // replaces it, and if the retry also fails, the values gathered so far are used.
        try {
            imei1 = getIdBySlot(mContext, "getImei", 0);
            imei2 = getIdBySlot(mContext, "getImei", 1);
        } catch (GeminiMethodNotFoundException e) {
            e.printStackTrace();
            try {
                imei1 = getIdBySlot(mContext, "getDeviceId", 0);
                imei2 = getIdBySlot(mContext, "getDeviceId", 1);
            } catch (GeminiMethodNotFoundException e2) {
                e2.printStackTrace();
            }
        }
        // A null first slot returns an empty string, even when the second slot has a value.
        if (imei1 == null) {
            return "";
        }
        // Slot 0 wins when it has exactly 15 characters; otherwise slot 1 is taken. If that one is
        // not 15 characters either, the MAC address is returned instead. For example, imei1 ""
        // with a 15-digit imei2 returns imei2, while two short values return getLocalMacAddress().
        String result = imei1.length() == 15 ? imei1 : imei2;
        if (result == null || result.equals("") || result.length() != 15) {
            return getLocalMacAddress();
        } else {
            return result;
        }
    }

    /**
     * Looks up a method with the given name taking one int on the runtime class of the
     * TelephonyManager, and calls it with the slot index. A null return gives null. Any exception,
     * such as a missing method, a security denial or a null service, is logged and rethrown as
     * GeminiMethodNotFoundException carrying the method name, which lets getIMEI switch to another
     * name.
     */
    private String getIdBySlot(Context context, String predictedMethodName,
                               int slotID) throws GeminiMethodNotFoundException {
        String id = null;
        TelephonyManager telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> telephonyClass = Class.forName(telephony.getClass()
                    .getName());
            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method idMethod = telephonyClass.getMethod(predictedMethodName,
                    parameter);
            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object idObject = idMethod.invoke(telephony, obParameter);
            if (idObject != null) {
                id = idObject.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new GeminiMethodNotFoundException(predictedMethodName);
        }
        return id;
    }

    /**
     * Checked signal that a reflective per-slot lookup failed; it is thrown only by getIdBySlot
     * and caught in getIMEI.
     */
    private class GeminiMethodNotFoundException extends Exception {
        private static final long serialVersionUID = -3241033488141442594L;

        public GeminiMethodNotFoundException(String info) {
            super(info);
        }
    }

    /**
     * Builds a deterministic UUID from three strings. The Android ID hash forms the high 64 bits.
     * The device ID hash, shifted into the upper 32 bits and ORed with the SIM serial hash, forms
     * the low 64 bits. The same inputs always give the same UUID.
     */
    public String getDeviceId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity activity = (Activity) mActivity.get();
            if (!permissionCheckBoolean && activity != null) {
                activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 10);
            }
            permissionCheckBoolean = true;
        }
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = "", imsi = "";
        try {
            // Concatenating with "" turns a null result into the text "null" instead of failing.
            // If either call throws, the value not yet assigned stays empty.
            tmDevice = "" + tm.getDeviceId();
            imsi = "" + tm.getSimSerialNumber();
        } catch (Exception e) {
        }

        String androidId = "" + Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
        // The int from imsi.hashCode() is sign-extended before the OR, so a negative SIM serial
        // hash sets all of the upper 32 bits of the low word.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | imsi.hashCode());
        if (deviceUuid.toString() == null || deviceUuid.toString().equals("")) {
            return "default";
        } else {
            return deviceUuid.toString();
        }
    }

    /**
     * Returns "wifi" for Wi-Fi. For mobile it returns "2g", "3g" or "4g" by listed subtype. An
     * unlisted subtype named TD-SCDMA, WCDMA or CDMA2000 gives upper-case "3G", compared ignoring
     * case, and any other subtype name is returned as is. No active network, or any other
     * connection type, leaves "default".
     */
    public String getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        String networkType = "default";
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (null == networkInfo) {
            networkType = "default";
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = "wifi";
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    networkType = "2g";
                    break;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkType = "3g";
                    break;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = "4g";
                    break;

                default:
                    String subtypeName = networkInfo.getSubtypeName();
                    if (subtypeName.equalsIgnoreCase("TD-SCDMA")
                            || subtypeName.equalsIgnoreCase("WCDMA")
                            || subtypeName.equalsIgnoreCase("CDMA2000")) {
                        networkType = "3G";
                    } else {
                        if (subtypeName.equals("") || subtypeName == null) {
                            networkType = "default";
                        } else {
                            networkType = subtypeName;
                        }
                    }
                    break;
            }
        }
        return networkType;
    }

    /**
     * Checks whether this app's own package holds the permission, without prompting the user; it
     * is true only for PERMISSION_GRANTED.
     */
    public boolean checkPermissions(String permission) {
        PackageManager packageManager = mContext.getPackageManager();
        return (PackageManager.PERMISSION_GRANTED == packageManager.checkPermission(permission, mContext.getPackageName()));
    }

    /**
     * 运营商名称
     */
    public String getOperatorName() {
        if (checkPermissions(Manifest.permission.READ_PHONE_STATE)) {
            String operator = "default";
            try {
                TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                operator = manager.getSimOperatorName();
            } catch (Exception e) {
            }
            if (operator == null) {
                return "default";
            }
            if (operator.equals("")) {
                return "default";
            } else {
                return operator;
            }
        } else {
            return "default";
        }
    }

    /**
     * Formats the default display metrics as width, an asterisk, then height in pixels, e.g. 1080
     * by 2340 gives "1080*2340".
     */
    public String getPhoneResolution() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /**
     * Only null is replaced by "default"; an empty string is returned unchanged.
     */
    public String getAndroidId() {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return "default";
        } else {
            return androidId;
        }
    }

    /**
     * Without READ_PHONE_STATE this is "default". With it, the value is whatever getLine1Number
     * reports, passed through unchanged.
     */
    public String getTel() {
        String tel = "default";
        if (checkPermissions(Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager phoneMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            tel = phoneMgr.getLine1Number();
        }
        return tel;
    }

    /**
     * Joins model, manufacturer and brand with "|", replacing each null or empty part with
     * "default", e.g. an empty model gives "default|X|Y".
     */
    public static String getDevTypeEx() {
        String buildModel = "",
                buildManufacturer = "",
                buildBrand = "";
        if (Build.MODEL == null || Build.MODEL.equals("")) {
            buildModel = "default";
        } else {
            buildModel = Build.MODEL;
        }
        if (Build.MANUFACTURER == null || Build.MANUFACTURER.equals("")) {
            buildManufacturer = "default";
        } else {
            buildManufacturer = Build.MANUFACTURER;
        }
        if (Build.BRAND == null || Build.BRAND.equals("")) {
            buildBrand = "default";
        } else {
            buildBrand = Build.BRAND;
        }

        return buildModel + "|" + buildManufacturer + "|" + buildBrand;
    }

    /**
     * Returns an identifier kept in shared preferences under com_device_id. When none is stored, a
     * random UUID is hashed with Md5, stored and returned, and later calls return the stored
     * digest. A null context or any exception returns "default" without storing anything. It is
     * not part of getDeviceInfo.
     */
    public String getComDevID() {
        try {
            if (mContext == null) {
                return "default";
            }
            String comDeviceId = SharedPreferencesUtils.get(mContext, "com_device_id", "");
            if (TextUtils.isEmpty(comDeviceId)) {
                String uuid = createUUID();
                comDeviceId = Md5.md5Digest(uuid);
                SharedPreferencesUtils.put(mContext, "com_device_id", comDeviceId);
            }
            return comDeviceId;
        } catch (Exception e) {
            e.printStackTrace();
            return "default";
        }
    }

    private String createUUID() {
        return UUID.randomUUID().toString(); // 创建一个随机uuid，36位随机字符串，包含有“-”
    }
}
