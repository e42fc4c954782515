/*
 * Gathers identifiers and hardware details of the running Android device from the telephony, Wi-Fi
 * and settings services and from the build constants. The telephony manager is looked up once in
 * the constructor and shared by every telephony getter. getDeviceId and getImsi prefix their raw
 * values with getPaddedChannelCode, which is ApiConfig.APP_ID padded to three digits. getImsi
 * returns ApiConfig.SESSION_TOKEN instead whenever that token is non-empty. The static
 * getDisplayMetrics needs no instance.
 */
package app.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.meta.chat.app.ApiConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceInfo
{
  /**
   * Kept for the later lookups of system services and the content resolver.
   */
  private Context context;
  private TelephonyManager telephonyManager;

  public DeviceInfo(Context context) {
    this.context = context;
    telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
  }

  /**
   * The connection info is read before Wi-Fi is switched on, so the MAC comes from the state as it
   * was at the call.
   */
  public String getWifiMacAddress()
  {
    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = wifi.getConnectionInfo();

    // WI-FI未打开时先将其打开
    if (!wifi.isWifiEnabled()) wifi.setWifiEnabled(true);

    // A null connection info gives null rather than throwing.
    return info == null ? null : info.getMacAddress();
  }

  public String getAndroidId()
  {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public String getSimSerialNumber()
  {
    return telephonyManager.getSimSerialNumber();
  }

  public String getPhoneNumber()
  {
    return telephonyManager.getLine1Number();
  }

  @SuppressLint("SimpleDateFormat")
  public String getDeviceId()
  {
    String deviceId = telephonyManager.getDeviceId();

    // A null, empty or "unknown" id is replaced by the current local time as 17 digits down to
    // milliseconds, so calls in different milliseconds give different ids.
    if (deviceId == null || deviceId.length() == 0 || deviceId.equals("unknown"))
    {
      SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
      deviceId = df.format(new Date());
    }

    // With APP_ID "5" and raw id "3569", the result is "0053569".
    return getPaddedChannelCode() + deviceId;
  }

  /**
   * A non-empty session token wins over the subscriber id and is returned without the channel
   * prefix.
   */
  public String getImsi()
  {
    if (!ApiConfig.SESSION_TOKEN.equals(""))
      return ApiConfig.SESSION_TOKEN;

    String imsi = telephonyManager.getSubscriberId();

    // The empty result carries no channel prefix either.
    if (imsi == null || imsi.length() == 0 || imsi.equals("unknown"))
    {
      return "";
    }

    return getPaddedChannelCode() + imsi;
  }

  private String getPaddedChannelCode()
  {
    // APP_ID补齐为三位作为渠道号前缀，7和8不带渠道号
    if (ApiConfig.APP_ID.equals("7") || ApiConfig.APP_ID.equals("8"))
    {
      return "";
    }

    // "5" becomes "005" and "42" becomes "042". Three or more characters pass unchanged, and an
    // empty APP_ID gives "00".
    if (ApiConfig.APP_ID.length() < 2)
    {
      return "00" + ApiConfig.APP_ID;
    }

    if (ApiConfig.APP_ID.length() < 3)
    {
      return "0" + ApiConfig.APP_ID;
    }

    return "" + ApiConfig.APP_ID;
  }

  public String getImscPlaceholder()
  {
    return "imsc_null";
  }

  public String getSafeModel()
  {
    // Each space becomes an underscore, so "A B C" gives "A_B_C".
    return android.os.Build.MODEL.replace(" ", "_");
  }

  public String getSimOperator()
  {
    String simOpt = telephonyManager.getSimOperator();
    // A null or empty operator is reported as "".
    if (TextUtils.isEmpty(simOpt)) return "";

    return simOpt;
  }

  public String getModel()
  {
    return android.os.Build.MODEL;
  }

  public String getNetworkOperatorCode()
  {
    // The first three characters of the operator code are the MCC; without a registered network
    // the code is empty and so is the result.
    String operator = telephonyManager.getNetworkOperator();
    if (operator == null || operator.length() < 3) return "";

    return operator.substring(0, 3);
  }

  /**
   * A null context falls back to the system resources, whose metrics are not tied to any app
   * configuration.
   */
  public static DisplayMetrics getDisplayMetrics(Context context)
  {
    Resources resources = null;

    if (context != null)
    {
      resources = context.getResources();
    } else
    {
      resources = Resources.getSystem();
    }

    return resources.getDisplayMetrics();
  }
}
