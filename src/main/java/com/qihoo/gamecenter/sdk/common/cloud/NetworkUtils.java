package com.qihoo.gamecenter.sdk.common.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Static helpers for the device, the network and the host app's manifest meta-data.
 */
public class NetworkUtils {
    /** Never null: request headers can't hold a null value. */
    public static String getUserAgent(Context context) {
        String agent = System.getProperty("http.agent");
        if (agent == null || agent.length() == 0) {
            // Fallback in the system's own format, e.g. "Dalvik (Linux; U; Android 9; Pixel 3)".
            agent = "Dalvik (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        }
        return agent;
    }

    /**
     * False for a null context, no connectivity service or no connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static final String SDK_VERSION = "772";

    /**
     * Trimmed text of a meta-data entry, "" when it is absent or can't be read; a numeric value
     * comes back as its text, e.g. 123 as "123".
     */
    private static String meta(Context context, String name) {
        try {
            android.os.Bundle data = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA).metaData;
            Object value = data == null ? null : data.get(name);
            return value == null ? "" : value.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static String androidId(Context context) {
        String id = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // Never null, so the digests below always get a string.
        return id == null ? "" : id;
    }

    /** m1: the md5 of the device id. */
    public static String getM1(Context context) {
        return DigestUtils.digest(androidId(context));
    }

    /** m2: the md5 of the device id, model and serial. */
    public static String getM2(Context context) {
        return DigestUtils.digest(androidId(context) + Build.MODEL + Build.SERIAL);
    }

    /** 0 no network, 1 wifi, 2 mobile, 3 other. */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 3;
    }

    /** The game's app key, from the host manifest's meta-data QHOPENSDK_APPKEY. */
    public static String getAppKey(Context context) {
        return meta(context, "QHOPENSDK_APPKEY");
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /** The distribution channel, from the host manifest's meta-data QHOPENSDK_CHANNEL. */
    public static String getChannel(Context context) {
        return meta(context, "QHOPENSDK_CHANNEL");
    }

    /** Whether the game is published by 360 alone (dudai), meta-data QHOPENSDK_DUDAI. */
    public static boolean isDudai(Context context) {
        String value = meta(context, "QHOPENSDK_DUDAI");
        // Only "1" or "true" in any case count; an absent entry is false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /** An error code a server answered: logged and reported, shown to the user when asked. */
    public static void reportServerError(Context context, int code, String msg, boolean show) {
        Logger.error("NetworkUtils", "server error ", code, " ", msg);
        java.util.Map<String, String> data = new java.util.HashMap<>();
        data.put("error_code", String.valueOf(code));
        data.put("error_msg", msg);
        com.qihoo.gamecenter.sdk.common.SdkCore.reportEvent(context,
                com.qihoo.gamecenter.sdk.common.stat.StatEvents.HTTP_ERROR, data);
        if (show) {
            ToastUtil.show(context, msg);
        }
    }

    /** The whole text of a file, "" when it can't be read. */
    public static String readFile(String path) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The file is read whole and decoded as UTF-8; a missing or unreadable file gives "".
        try (java.io.InputStream in = new java.io.FileInputStream(path)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** The device id: the Android id (m1 is its md5). */
    public static String getDeviceId(Context context) {
        return androidId(context);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** The game's name: its application label. */
    public static String getAppName(Context context) {
        try {
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        } catch (Exception e) {
            return "";
        }
    }

    /** The game's versionName. */
    public static String getGameVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The game's app id, from the host manifest's meta-data QHOPENSDK_APPID. */
    public static String getAppId(Context context) {
        return meta(context, "QHOPENSDK_APPID");
    }

    /** The game's signing secret (its 360 private key), from the host manifest's meta-data QHOPENSDK_PRIVATEKEY. */
    public static String getSecret(Context context) {
        return meta(context, "QHOPENSDK_PRIVATEKEY");
    }

    /**
     * The signed request: "k1=v1&k2=v2&...&sign=s", keys sorted, empty values left out, values URL-encoded;
     * s = md5 of the values in key order joined by '#', then "#" + secret.
     */
    public static String signParams(java.util.Map<String, String> params, String secret) {
        StringBuilder query = new StringBuilder();
        StringBuilder signed = new StringBuilder();
        // The TreeMap sorts by key. Example: {b: "2", a: "1 x", c: ""} gives "a=1+x&b=2&sign=" +
        // md5("1 x#2#" + secret); the hash takes the raw values only, not keys or encoded text.
        for (java.util.Map.Entry<String, String> entry : new java.util.TreeMap<>(params).entrySet()) {
            String value = entry.getValue();
            if (value == null || value.length() == 0) {
                continue;
            }
            signed.append(value).append('#');
            try {
                query.append(entry.getKey()).append('=').append(java.net.URLEncoder.encode(value, "UTF-8")).append('&');
            } catch (java.io.UnsupportedEncodingException e) {
                // UTF-8 is always supported by Java, so this is not expected to be reached.
                throw new IllegalStateException(e);
            }
        }
        return query.append("sign=").append(DigestUtils.digest(signed.append(secret).toString())).toString();
    }

    /** An order amount in fen from its text; 0 when it isn't a whole number of yuan (pay takes whole yuan only). */
    public static long parseAmount(String amount) {
        try {
            // Example: "1200" gives 1200, "1250" and "abc" give 0; null also gives 0 through the
            // catch.
            long fen = Long.parseLong(amount.trim());
            return fen % 100 == 0 ? fen : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, so 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** A text size in dip scaled by the user's font scale (so a COMPLEX_UNIT_DIP size acts as sp). */
    public static float scaleTextSize(Context context, float size) {
        return size * context.getResources().getConfiguration().fontScale;
    }

    /** Function codes the game may call before logging in: the login functions (0x100). */
    public static boolean isExempt(int functionCode) {
        // Any code with bit 0x100 set: 257 (0x101) is exempt, 16 is not.
        return (functionCode & 0x100) == 0x100;
    }

    private static android.telephony.TelephonyManager phone(Context context) {
        // Can be null where the device has no telephony service; the callers' catches then give
        // their defaults.
        return (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The IMEI, null when there is none or the app may not read it (READ_PHONE_STATE). */
    @android.annotation.SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            return phone(context).getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    /** The SIM's IMSI, "" when unreadable. */
    @android.annotation.SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi(Context context) {
        try {
            String imsi = phone(context).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    /** The SIM's phone number, "" when unreadable. */
    @android.annotation.SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMobileNumber(Context context) {
        try {
            String number = phone(context).getLine1Number();
            return number == null ? "" : number;
        } catch (Exception e) {
            return "";
        }
    }

    /** The wifi MAC address, "" when unreadable (ACCESS_WIFI_STATE). */
    @android.annotation.SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMac(Context context) {
        try {
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // Recent Android versions return a constant placeholder here instead of the real
            // address.
            String mac = wifi.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    /** The device for the pay server's device_info: brand, model and Android version as JSON. */
    public static String getDeviceInfo(Context context) {
        java.util.Map<String, String> info = new java.util.HashMap<>();
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("os_version", Build.VERSION.RELEASE);
        // JSONObject escapes the values, so any model or brand text gives valid JSON.
        return new org.json.JSONObject(info).toString();
    }
}
