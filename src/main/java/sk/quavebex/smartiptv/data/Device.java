/*
 * Describes a device by id, alias, OS and remote access. getDevice builds a JSON description of
 * the running device from build fields, the app version, the Android ID, an IP address, the
 * language, the phone or tablet type, and the fixed os and service values.
 */
package sk.quavebex.smartiptv.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.R;

public class Device {

	public String id;
	public String alias;
	public String os;
	public boolean remoteAccess;

	public Device(String id, String alias, String os, boolean remoteAccess) {
		this.id = id;
		this.alias = alias;
		this.os = os;
		this.remoteAccess = remoteAccess;
	}

	/**
	 * Returns null when context is null or when the package info or a JSON put fails, so callers
	 * must handle null.
	 */
	public static JSONObject getDevice(Context context) {
		JSONObject jsonObject = new JSONObject();

		if (context != null) {
			PackageInfo packageInfo;
			try {
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

				//check if its tablet
				boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);

				jsonObject.put("vendor", Build.MANUFACTURER);
				jsonObject.put("model", Build.MODEL);
				jsonObject.put("os_version", Build.VERSION.RELEASE);
				jsonObject.put("app_version", packageInfo.versionName);
				jsonObject.put("id", Device.getDeviceId(context));
				jsonObject.put("ip", Utils.getIPAddress(true));
				jsonObject.put("lang", context.getString(R.string.device_lang));
				jsonObject.put("type", isTablet ? "tablet" : "phone");
				jsonObject.put("os", "Android");
				jsonObject.put("service", "MOBILE");


			} catch (JSONException | PackageManager.NameNotFoundException e) {
				return null;
			}
		} else {
			return null;
		}
		return jsonObject;

	}

	/**
	 * Reads ANDROID_ID from Settings.Secure. The annotation silences lint's warning about hardware
	 * identifiers.
	 */
	@SuppressLint("HardwareIds")
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

}
