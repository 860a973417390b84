/*
 * Builds and caches the common header JSON attached to reported data, one header per app key in
 * headerCache. createHeader gathers device, app, session, locale, channel and A/B fields, several
 * of them gated by ControlFlag bits from GlobalConfig. getOrCreateHeader creates the cached entry
 * on first use, refreshes the sequence id, device ids, test value and user fields on each call,
 * and hands out a copy. The setters edit the cached object in place, mergeHeader fills gaps in a
 * payload from it, and isSameHeader compares two headers on their identifying fields. The mutating
 * methods and getOrCreateHeader synchronize on the class.
 */
package com.qihoo.sdk.report.storage;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.qihoo.sdk.qhdeviceid.QHDevice;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.config.ControlFlag;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public final class HeaderManager
{
  /**
   * Maps an app key to the live header object; the methods below that are synchronized share the
   * class lock.
   */
  public static HashMap headerCache = new HashMap();
  
  /**
   * Changes a field only for an app key whose header is already cached, so an unknown key is
   * ignored rather than creating a header. For "tag" and "u" the value is replaced by null when
   * control flag 8 or 6 respectively is off, matching how createHeader gates those fields.
   */
  public static synchronized void setHeaderValue(Context paramContext, String appKey, String key, Object paramObject)
  {
    try
    {
      if (!headerCache.containsKey(appKey)) {
        return;
      }
      boolean isTag = key.equals("tag");
      boolean isUserId = key.equals("u");
      if ((isTag) || (isUserId))
      {
        ControlFlag localControlFlag = GlobalConfig.getLimitControl(paramContext);
        if (((isTag) && (!localControlFlag.isEnabled(8))) || ((isUserId) && (!localControlFlag.isEnabled(6)))) {
          paramObject = null;
        }
      }
      JsonUtil.putValue((JSONObject)headerCache.get(appKey), key, paramObject);
    }
    catch (Throwable localThrowable)
    {
      CommonUtil.logError("Header", "", localThrowable);
    }
  }
  
  /**
   * Unlike setHeaderValue, this neither checks that the app key is cached nor applies any
   * control-flag gating.
   */
  public static synchronized void setCachedValue(String appKey, String key, Object paramObject)
  {
    try
    {
      JsonUtil.setValue((JSONObject)headerCache.get(appKey), key, paramObject);
    }
    catch (Throwable localThrowable)
    {
      CommonUtil.logError("Header", "", localThrowable);
    }
  }
  
  public static JSONObject getHeader(Context paramContext, String appKey)
  {
    return getOrCreateHeader(paramContext, appKey);
  }
  
  /**
   * Returns null when the context or app key is null. Every call stamps a new "ti" sequence id
   * into the cached object itself before the copy is made.
   */
  private static synchronized JSONObject getOrCreateHeader(Context paramContext, String appKey)
  {
    if ((paramContext == null) || (appKey == null)) {
      return null;
    }
    if (!headerCache.containsKey(appKey)) {
      headerCache.put(appKey, createHeader(paramContext, appKey));
    }
    JSONObject localJSONObject = (JSONObject)headerCache.get(appKey);
    if (localJSONObject != null)
    {
      try
      {
        localJSONObject.put("ti", CommonUtil.nextSequenceId());
        // Device ids still missing are retried on every call, but only below API level 29 and
        // outside safe mode, so a value that becomes available later is filled into the cached
        // header.
        if ((Build.VERSION.SDK_INT < 29) && (!QHConfig.isSafeModel(paramContext)))
        {
          String imei = JsonUtil.optString(localJSONObject, "m1", null);
          String serialId = JsonUtil.getString(localJSONObject, "sid", null);
          if (TextUtils.isEmpty(imei)) {
            putDeviceId(paramContext, localJSONObject, QHDevice.DataType.IMEI, "m1");
          }
          if (TextUtils.isEmpty(serialId)) {
            putDeviceId(paramContext, localJSONObject, QHDevice.DataType.SerialNo, "sid");
          }
        }
      }
      catch (Throwable localThrowable) {}
    }
    try
    {
      if (QHStatAgent.qhABTestAPI != null)
      {
        String testValue = QHStatAgent.qhABTestAPI.getTestValue(paramContext);
        // An empty test value is stored as null.
        JsonUtil.setValue(localJSONObject, "test", TextUtils.isEmpty(testValue) ? null : testValue);
      }
    }
    catch (Throwable localThrowable) {}
    // The user id and provider are read from Bootstrap on each call and written into the cached
    // header, so a change there shows up in the next returned header.
    if (GlobalConfig.getLimitControl(paramContext).isEnabled(6))
    {
      try
      {
        String uid = Bootstrap.getString(paramContext, "uid", null);
        String uidProvider = Bootstrap.getString(paramContext, "uid_provider", null);
        JsonUtil.putValue(localJSONObject, "u", uid);
        JsonUtil.putValue(localJSONObject, "account_provider", uidProvider);
      }
      catch (Throwable localThrowable) {}
    }
    try
    {
      // Copying through toString gives callers an independent object, so their edits do not reach
      // headerCache; if the copy fails the cached object itself is returned.
      return new JSONObject(localJSONObject.toString());
    }
    catch (Throwable localThrowable)
    {
      CommonUtil.logError("Header", "", localThrowable);
      return localJSONObject;
    }
  }
  
  /**
   * Fills a payload with header fields it lacks, while keys already in data keep their own values.
   * Example: data {"k":"a"} merged with header {"k":"b","os":"android"} becomes
   * {"k":"a","os":"android"}. A null data does nothing, and a failure ends the merge silently,
   * possibly part way.
   */
  public static void mergeHeader(Context paramContext, String appKey, JSONObject data)
  {
    if (data == null) {
      return;
    }
    try
    {
      JSONObject header = getOrCreateHeader(paramContext, appKey);
      Iterator keys = header.keys();
      while (keys.hasNext())
      {
        String key = (String)keys.next();
        if (!data.has(key)) {
          data.put(key, header.get(key));
        }
      }
    }
    catch (Throwable localThrowable) {}
  }
  
  /**
   * Stores the id only when the key is still empty and the fetched id is non-empty, so an existing
   * value is never overwritten and a failure leaves the header unchanged.
   */
  private static void putDeviceId(Context paramContext, JSONObject header, QHDevice.DataType type, String key)
  {
    try
    {
      if (!TextUtils.isEmpty(header.optString(key, null))) {
        return;
      }
      String deviceId = QHDevice.getDeviceId(paramContext, type);
      if (TextUtils.isEmpty(deviceId)) {
        return;
      }
      header.put(key, deviceId);
    }
    catch (Exception localException) {}
  }
  
  /**
   * Rebuilds the header from scratch and replaces the cached one for the app key loaded from the
   * context; it does nothing when no app key is found.
   */
  public static synchronized void refreshHeader(Context paramContext)
  {
    String appKey = CommonUtil.loadAppKey(paramContext);
    if (appKey == null) {
      return;
    }
    JSONObject header = createHeader(paramContext, appKey);
    headerCache.put(appKey, header);
  }
  
  /**
   * Builds a new header without caching it; callers put it into headerCache. A null context gives
   * an empty object. Fields behind a control flag are absent when that flag is off. On any
   * exception the partly filled object is returned, so the fields after the failing step are
   * missing.
   */
  public static JSONObject createHeader(Context paramContext, String appKey)
  {
    JSONObject localJSONObject = new JSONObject();
    if (paramContext == null)
    {
      CommonUtil.logErrorMessage("Header", "createHeader时context对象为空");
      return localJSONObject;
    }
    Context localContext = paramContext;
    try
    {
      GlobalConfig.init(paramContext);
      localContext = GlobalConfig.resolveContext(paramContext);
      TelephonyManager telephonyManager = (TelephonyManager)localContext.getSystemService("phone");
      WindowManager windowManager = (WindowManager)localContext.getSystemService("window");
      DisplayMetrics localDisplayMetrics = new DisplayMetrics();
      windowManager.getDefaultDisplay().getMetrics(localDisplayMetrics);
      ControlFlag localControlFlag = GlobalConfig.getLimitControl(localContext);
      String simOperator = "";
      // simOperator is null without a telephony service and stays the empty string if reading it
      // throws; it is used only for the "op" field.
      if (telephonyManager == null)
      {
        simOperator = null;
      }
      else
      {
        try
        {
          simOperator = telephonyManager.getSimOperator();
        }
        catch (Throwable localThrowable) {}
      }
      if (localControlFlag.isEnabled(0)) {
        JsonUtil.putValue(localJSONObject, "mo", Build.MODEL);
      }
      JsonUtil.putValue(localJSONObject, "vc", CommonUtil.getVersionCode(localContext));
      JsonUtil.putValue(localJSONObject, "sv", "2.17.1_1aaf24f5");
      localJSONObject.put("ti", CommonUtil.nextSequenceId());
      localJSONObject.put("os", "android");
      localJSONObject.put("sc", String.valueOf(localDisplayMetrics.widthPixels) + "x" + localDisplayMetrics.heightPixels);
      localJSONObject.put("ov", CommonUtil.getOsVersion());
      if (!QHConfig.isSafeModel(localContext))
      {
        // Outside safe mode "m1" is always written, while "sid" is set only when its id is
        // non-empty.
        localJSONObject.put("m1", QHDevice.getDeviceId(localContext, 20));
        String deviceId = QHDevice.getDeviceId(localContext, 2);
        if (!TextUtils.isEmpty(deviceId)) {
          JsonUtil.setValue(localJSONObject, "sid", deviceId);
        }
      }
      localJSONObject.put("m2", CommonUtil.getDeviceId(localContext));
      JsonUtil.setValue(localJSONObject, "aaid", CommonUtil.getAndroidId());
      JsonUtil.setValue(localJSONObject, "haros", CommonUtil.isHarmonyOs());
      if (localControlFlag.isEnabled(13)) {
        localJSONObject.put("cp", CommonUtil.getCpuInfo());
      }
      localJSONObject.put("sn", 0);
      localJSONObject.put("ls", SessionStore.getValue(localContext, "QH_SDK_sessionID", "TotalSession"));
      localJSONObject.put("ts", SessionStore.getValue(localContext, "QH_SDK_sessionID", "TodaySession"));
      if (localControlFlag.isEnabled(3)) {
        localJSONObject.put("bo", Build.BOARD);
      }
      localJSONObject.put("ct", System.currentTimeMillis());
      if (localControlFlag.isEnabled(1)) {
        localJSONObject.put("op", CommonUtil.getOperatorName(simOperator));
      }
      if (localControlFlag.isEnabled(2)) {
        localJSONObject.put("co", Locale.getDefault().getCountry());
      }
      localJSONObject.put("n", CommonUtil.getAppName(localContext));
      localJSONObject.put("ne", CommonUtil.getNetworkType(localContext));
      if (localControlFlag.isEnabled(5)) {
        localJSONObject.put("mf", Build.MANUFACTURER);
      }
      if (localControlFlag.isEnabled(4)) {
        localJSONObject.put("br", Build.BRAND);
      }
      if (localControlFlag.isEnabled(10)) {
        localJSONObject.put("la", Locale.getDefault().getLanguage());
      }
      localJSONObject.put("ch", CommonUtil.getChannel(localContext));
      localJSONObject.put("pa", localContext.getPackageName());
      localJSONObject.put("k", appKey);
      // With flag 8 on, the header gets "tag" plus tag1 to tag10 from fillTags.
      if (localControlFlag.isEnabled(8))
      {
        localJSONObject.put("tag", SettingsStore.getString(localContext, "tag", null));
        fillTags(localContext, localJSONObject);
      }
      if (localControlFlag.isEnabled(6)) {
        localJSONObject.put("u", SettingsStore.getString(localContext, "uid", null));
      }
      localJSONObject.put("vn", GlobalConfig.getAppVersion());
      localJSONObject.put("lv", GlobalConfig.getLastVersion());
      // Latitude and longitude are added only when flags 14 and 15 are both on and both values are
      // present, so the header never carries one coordinate without the other.
      if ((localControlFlag.isEnabled(14)) && (localControlFlag.isEnabled(15)))
      {
        String latitude = QHConfig.getLatitude();
        String longitude = QHConfig.getLongitude();
        if ((latitude != null) && (longitude != null))
        {
          localJSONObject.put("lt", latitude);
          localJSONObject.put("lo", longitude);
        }
      }
      JsonUtil.setValue(localJSONObject, "tz", GlobalConfig.getTimeZoneOffset());
      JsonUtil.setValue(localJSONObject, "abt", SettingsStore.getString(GlobalConfig.getApplicationContext(), "AbTestCase", null));
      JsonUtil.setValue(localJSONObject, "ab", SettingsStore.getString(GlobalConfig.getApplicationContext(), "AbTestTag", null));
      JsonUtil.setValue(localJSONObject, "as", CommonUtil.getAppSignatureMd5(localContext));
      JsonUtil.setValue(localJSONObject, "cid", "YOUR_CLIENT_ID");
      return localJSONObject;
    }
    catch (Throwable localThrowable)
    {
      // Before logging, the stack text is also sent as an error event with source "dcsdk" when
      // flag 2 of the feedback setting is set.
      if (CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 2)) {
        QHStatAgent.onError(localContext, CommonUtil.getStackTraceText(localThrowable), "dcsdk");
      }
      CommonUtil.logError("Header", "", localThrowable);
    }
    return localJSONObject;
  }
  
  /**
   * Sets or clears "se" in the cached header for the context's app key, with no effect when that
   * header is not cached yet. Because isSameHeader compares "se", headers from before and after a
   * change no longer match.
   */
  public static synchronized void setWriteFlag(Context paramContext, boolean enabled)
  {
    String appKey = CommonUtil.loadAppKey(paramContext);
    if (!headerCache.containsKey(appKey)) {
      return;
    }
    JSONObject header = (JSONObject)headerCache.get(appKey);
    if (enabled)
    {
      JsonUtil.setValue(header, "se", "1");
      return;
    }
    JsonUtil.setValue(header, "se", null);
  }
  
  /**
   * Maps a zero-based slot to a one-based key: slot 0 gives "tag1" and slot 9 gives "tag10".
   */
  private static String tagKey(int slot)
  {
    return "tag" + (slot + 1);
  }
  
  /**
   * Writes straight into the cached header, without the flag-8 check that setHeaderValue applies.
   */
  public static void setTag(Context paramContext, String tag, int slot)
  {
    String key = tagKey(slot);
    setCachedValue(CommonUtil.loadAppKey(paramContext), key, tag);
  }
  
  /**
   * Expects SettingsStore.getTags to return at least ten entries, since indexes 0 to 9 are read; a
   * shorter array throws, and createHeader catches it with the header only partly filled. Each tag
   * goes both into the cached header for the app key and into the header being built.
   */
  private static void fillTags(Context paramContext, JSONObject paramJSONObject)
  {
    String[] tags = SettingsStore.getTags(paramContext);
    int i = 0;
    while (i < 10)
    {
      String key = tagKey(i);
      String tagValue = tags[i];
      setCachedValue(CommonUtil.loadAppKey(paramContext), key, tagValue);
      JsonUtil.setValue(paramJSONObject, key, tagValue);
      i += 1;
    }
  }
  
  /**
   * Two headers match only when k, vn, u, pa, abt, ab, test, as and se agree and the two types are
   * not both positive. Text fields are compared ignoring case, except "se", which must match
   * exactly. Absent optional fields read as "", so missing and empty count as equal, while a
   * missing "k" or "vn" throws from getString and gives false.
   */
  public static boolean isSameHeader(JSONObject header, long type, JSONObject otherHeader, long otherType)
  {
    try
    {
      if ((header == null) || (otherHeader == null))
      {
        CommonUtil.logDebug("Header", "基础信息为空");
        return false;
      }
      String appKey = header.getString("k");
      String otherAppKey = otherHeader.getString("k");
      String version = header.getString("vn");
      String otherVersion = otherHeader.getString("vn");
      String userId = JsonUtil.optString(header, "u", "");
      String otherUserId = JsonUtil.optString(otherHeader, "u", "");
      String packageName = JsonUtil.optString(header, "pa", "");
      String otherPackageName = JsonUtil.optString(otherHeader, "pa", "");
      if (!appKey.equalsIgnoreCase(otherAppKey))
      {
        CommonUtil.logDebug("Header", "appkey有变化");
        return false;
      }
      if (!version.equalsIgnoreCase(otherVersion))
      {
        CommonUtil.logDebug("Header", "版本已有变化");
        return false;
      }
      // Example: types 3 and 7 give false here, while types 0 and 7 let the comparison continue.
      if ((type > 0L) && (otherType > 0L))
      {
        CommonUtil.logDebug("Header", "type已有变化");
        return false;
      }
      if (!userId.equalsIgnoreCase(otherUserId))
      {
        CommonUtil.logDebug("Header", "UserId已有变化");
        return false;
      }
      if (!packageName.equalsIgnoreCase(otherPackageName))
      {
        CommonUtil.logDebug("Header", "PackageName已有变化");
        return false;
      }
      if ((JsonUtil.getString(header, "abt", "").equalsIgnoreCase(JsonUtil.getString(otherHeader, "abt", ""))) && (JsonUtil.getString(header, "ab", "").equalsIgnoreCase(JsonUtil.getString(otherHeader, "ab", ""))))
      {
        if (!JsonUtil.getString(header, "test", "").equalsIgnoreCase(JsonUtil.getString(otherHeader, "test", ""))) {
          return false;
        }
        if (!JsonUtil.getString(header, "as", "").equalsIgnoreCase(JsonUtil.getString(otherHeader, "as", ""))) {
          return false;
        }
        if (!JsonUtil.getString(header, "se", "").equals(JsonUtil.getString(otherHeader, "se", "")))
        {
          CommonUtil.logDebug("Header", "数据写入位置发生变化");
          return false;
        }
        return true;
      }
      CommonUtil.logDebug("Header", "ABTest已有变化");
      return false;
    }
    catch (Throwable localThrowable)
    {
      return false;
    }
  }
}
