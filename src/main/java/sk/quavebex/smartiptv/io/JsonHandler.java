/*
 * Builds the JSON request bodies for a middleware API and reads a few fields back from its
 * responses. Each builder starts a fresh object, names the operation under "function", and nearly
 * always attaches the object from Device.getDevice; a few add extra fields or nested "data",
 * "register" or "login" objects. The class holds no state, so calls need no order. Readers take
 * parsed response objects and return a status, ping code, voucher code, or an Account with its
 * packages merged by id.
 */
package sk.quavebex.smartiptv.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Account;
import sk.quavebex.smartiptv.data.Device;
import sk.quavebex.smartiptv.data.Utils;

public class JsonHandler {

	/**
	 * Sends the value Utils.getMACAddress returns for the wlan0 interface as mac_address.
	 */
	public JSONObject createGetPingDeviceJsonRequest(Context context) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("function", "MwGetPingDevice");
		jsonObject.put("mac_address", Utils.getMACAddress("wlan0"));
		jsonObject.put("device", Device.getDevice(context));
		return jsonObject;
	}

	/**
	 * Throws JSONException when device_data or stb_status is missing; true only for an exact,
	 * case-sensitive "OK".
	 */
	public boolean isValidGetPingDevice(JSONObject jsonObject) throws JSONException {
		return "OK".equals(jsonObject.getJSONObject("device_data").getString("stb_status"));
	}

	/**
	 * Follows the same device_data path as isValidGetPingDevice and throws the same way when
	 * ping_code is absent.
	 */
	public String getPingDevice(JSONObject jsonObject) throws JSONException {
		return jsonObject.getJSONObject("device_data").getString("ping_code");
	}

	public JSONObject createLoginJsonRequest(Context context) throws JSONException {
		final JSONObject jsonObject = new JSONObject();
		// Despite the method name, the request carries only the server-time function and the
		// device object.
		jsonObject.put("function", "MwGetServerActualTime");
		jsonObject.put("device", Device.getDevice(context));
		return jsonObject;
	}

	public JSONObject createLogoutJsonRequest(Context context) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("function", "MwUnregisterDevice");
		jsonObject.put("device", Device.getDevice(context));
		return jsonObject;
	}

	/**
	 * Unlike the ping and product-list requests, mac_address here holds the Settings.Secure
	 * ANDROID_ID; the annotation silences lint's hardware-identifier warning.
	 */
	@SuppressLint("HardwareIds")
	public JSONObject createGetVoucherJsonRequest(Context context, String voucher) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("function", "MwGetVoucher");
		jsonObject.put("voucher", voucher);
		jsonObject.put("mac_address", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		jsonObject.put("device", Device.getDevice(context));
		return jsonObject;
	}

	/**
	 * Returns an int, not a boolean: the response "code", or 500 when it is absent or not readable
	 * as a number.
	 */
	public int isVoucherActivated(JSONObject jsonObject) {
		return jsonObject.optInt("code", 500);
	}

	public JSONObject createGetPluginJsonRequest(Context context) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("function", "MwGetAddons");
		jsonObject.put("without_empty_sources", true);
		jsonObject.put("device", Device.getDevice(context));
		return jsonObject;
	}

	public JSONObject createRegisterPluginJsonRequest(Context context, String pluginId, String parentalPin) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("function", "MwRegisterAddon");
		jsonObject.put("id", pluginId);
		// A null pin leaves the key out entirely rather than sending a JSON null.
		if (parentalPin != null) jsonObject.put("pin", parentalPin);
		jsonObject.put("device", Device.getDevice(context));
		return jsonObject;
	}

	public JSONObject createUnregisterPluginJsonRequest(Context context, String pluginId) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("function", "MwUnregisterAddon");
		jsonObject.put("id", pluginId);
		jsonObject.put("device", Device.getDevice(context));
		return jsonObject;
	}

	public JSONObject createGetMyAccountInfoJsonRequest(Context context) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("function", "MwGetMyAccountInfo");
		jsonObject.put("device", Device.getDevice(context));
		return jsonObject;
	}

	/**
	 * Only the first element of "data" is read. Its account_data is required and throws if absent,
	 * while each field uses opt so missing values become 0, "" or false.
	 */
	public Account getAccountFromJson(JSONObject jsonObject) throws JSONException {
		Account account = new Account();
		JSONObject accountDataObject = jsonObject.getJSONArray("data").getJSONObject(0).getJSONObject("account_data");
		account.guestId = accountDataObject.optInt("guest_id");
		account.name = accountDataObject.optString("name");
		account.identifier = accountDataObject.optString("identifier");
		account.phone = accountDataObject.optString("phone");
		account.email = accountDataObject.optString("email");
		account.country = accountDataObject.optString("country");
		account.city = accountDataObject.optString("city");
		account.address = accountDataObject.optString("address");
		account.birthDate = accountDataObject.optString("birth_date");
		account.anonymous = accountDataObject.optBoolean("anonymous");
		account.language = accountDataObject.optString("language");
		account.localityId = accountDataObject.optInt("locality_id");

		// Entries with the same channels_package_id are folded into the first one kept, so the
		// list holds one package per id. A later duplicate only widens that entry's validity
		// window and is never added itself.
		JSONArray jsonPackages = jsonObject.getJSONArray("data").getJSONObject(0).optJSONArray("packages");
		// Combine validity of entries that share a package id
		ArrayList<sk.quavebex.smartiptv.data.Package> packages = new ArrayList<>();
		if (jsonPackages != null) {
			for (int i = 0; i < jsonPackages.length(); i++) {
				boolean isNewPackage = true;
				JSONObject packageObject = jsonPackages.getJSONObject(i);
				sk.quavebex.smartiptv.data.Package pkg = new sk.quavebex.smartiptv.data.Package();
				pkg.id = packageObject.optInt("channels_package_id");
				pkg.name = packageObject.optString("channels_package");
				pkg.validFrom = packageObject.optString("valid_from");
				pkg.validFromTimestamp = packageObject.optLong("valid_from_timestamp");
				// Unlike the other strings, a missing valid_to stays null instead of becoming "".
				pkg.validTo = packageObject.optString("valid_to", null);
				pkg.validToTimestamp = packageObject.optLong("valid_to_timestamp");
				pkg.hasOrder = packageObject.optBoolean("has_order");
				// A linear scan over packages kept so far, so the merge is quadratic in the number
				// of entries.
				for (int j = 0; j < packages.size(); j++) {
					if (pkg.id == packages.get(j).id) {
						isNewPackage = false;
						// Keeps the earliest start: a stored 200 and a duplicate 100 leave 100.
						// Only the timestamp changes; the validFrom string stays from the first
						// entry.
						if (pkg.validFromTimestamp < packages.get(j).validFromTimestamp) {
							packages.get(j).validFromTimestamp = pkg.validFromTimestamp;
							// hasOrder is raised only when the duplicate actually moves a bound.
							if (pkg.hasOrder) packages.get(j).hasOrder = true;
						}

						// A stored end of 0 counts as open-ended and is never replaced. Otherwise,
						// a stored 500 becomes 800 for a duplicate ending at 800, or 0 for one
						// ending at 0. The validTo string is not updated.
						if (packages.get(j).validToTimestamp != 0) {
							if (packages.get(j).validToTimestamp < pkg.validToTimestamp || pkg.validToTimestamp == 0) {
								packages.get(j).validToTimestamp = pkg.validToTimestamp;
								if (pkg.hasOrder) packages.get(j).hasOrder = true;
							}
						}
						// The kept list holds at most one entry per id, so the first match is the
						// only one.
						break;
					}
				}
				if (isNewPackage) packages.add(pkg);
			}
		}
		// With no packages array, the account gets an empty list, never null.
		account.packages = packages;
		return account;
	}

	public JSONObject createSetFeedbackJsonRequest(Context context, String email, String subject, String message) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("function", "MwSetFeedback");
		jsonObject.put("device", Device.getDevice(context));
		// Feedback fields go in a nested "data" object, not at the top level.
		JSONObject dataObject = new JSONObject();
		dataObject.put("email", email);
		dataObject.put("subject", subject);
		dataObject.put("message", message);
		jsonObject.put("data", dataObject);
		return jsonObject;
	}

	public JSONObject createGetAboutJsonRequest(Context context) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("function", "MwGetAbout");
		jsonObject.put("device", Device.getDevice(context));
		return jsonObject;
	}

	public JSONObject createGetProductListJsonRequest(Context context, String ref) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("function", "MwGetProductList");
		jsonObject.put("product_type", "SERVICES");
		jsonObject.put("service_type_id", "MOBILE");
		jsonObject.put("get_stream", false);
		jsonObject.put("package_validity", true);
		// The channel key is added only when ref is non-null.
		if (ref != null) jsonObject.put("channel", ref);
		jsonObject.put("mac_address", Utils.getMACAddress("wlan0"));
		jsonObject.put("device", Device.getDevice(context));
		return jsonObject;
	}

	public JSONObject createSetProductListJsonRequest(Context context, long productId, String timeInterval) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("function", "MwSetOrderProduct");
		jsonObject.put("device", Device.getDevice(context));

		JSONObject dataObject = new JSONObject();
		dataObject.put("product_id", productId);
		dataObject.put("quantity", 1);

		JSONObject extrasObject = new JSONObject();
		extrasObject.put("time_interval", timeInterval);

		dataObject.put("extras", extrasObject);

		// "data" is an array holding a single order item whose quantity is fixed at 1.
		jsonObject.put("data", new JSONArray().put(dataObject));
		return jsonObject;
	}

	public JSONObject createCustomerRegistrationJsonRequest(Context context, String email, String password, String phone) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("function", "MwRegisterCustomerLogin");
		jsonObject.put("device", Device.getDevice(context));

		JSONObject registerObject = new JSONObject();
		registerObject.put("email", email);
		registerObject.put("password", password);
		// password_hash true is sent with the password exactly as the caller passed it.
		registerObject.put("password_hash", true);
		registerObject.put("phone", phone);

		jsonObject.put("register", registerObject);
		return jsonObject;
	}

	public JSONObject createSyncCallbackPingJsonRequest(Context context, JSONObject data) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("function", "MwSyncCallbackPing");
		jsonObject.put("device", Device.getDevice(context));
		jsonObject.put("data", data);
		// mac_address is sent as an empty string in this request.
		jsonObject.put("mac_address", "");
		return jsonObject;
	}

	public JSONObject createLogOnCustomerJsonRequest(Context context, String email, String password) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("function", "MwLogOnCustomer");
		jsonObject.put("device", Device.getDevice(context));

		JSONObject loginObject = new JSONObject();
		loginObject.put("username", email);
		loginObject.put("password", password);
		loginObject.put("password_hash", true);

		jsonObject.put("login", loginObject);
		return jsonObject;
	}

	public JSONObject createResetPasswordJsonRequest(Context context, String email) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// The function name has no "Mw" prefix, and the language comes from the device_lang string
		// resource.
		jsonObject.put("function", "ChangePassword");

		JSONObject dataObject = new JSONObject();
		dataObject.put("customer_login", email);
		dataObject.put("language", context.getString(R.string.device_lang));

		jsonObject.put("data", dataObject);
		jsonObject.put("device", Device.getDevice(context));
		return jsonObject;
	}

	public JSONObject createGetIntroScreenJsonRequest(Context context) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("function", "MwGetGuiApplication");
		jsonObject.put("category", "QUAVEBEX_TV_APP");
		jsonObject.put("device", Device.getDevice(context));
		return jsonObject;
	}
}
