/*
 * Holds app-wide state: flags for which list the user is viewing, a static login flag and a static
 * application context set in onCreate. It builds the device registration JSON with the app
 * version, a device id, the Firebase token, the OS, a readable model name and app_id. Login sends
 * this JSON, and logout sends it in a "DELETE" to "unregister_device". When that request
 * completes, whether or not it failed, logout clears the login flag, the Facebook session, the
 * User instance and the network token. It then opens the login screen as a fresh task.
 */
package com.solrenia.whatup;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.FirebaseIdService;
import com.solrenia.whatup.services.NetworkService;

public class BaseApplication extends Application {
	public boolean lookingAtMessages = false;
	public boolean lookingAtEvents = false;
	public boolean lookingAtFriends = false;

	public static boolean isLoggedIn = false;

	//Application context (globally accessible)
	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		//Keep the application context for global access
		context = getApplicationContext();
	}

	private static String uuid = null;

	/**
	 * The first non-null id is kept in a static field, so later calls skip the telephony lookups.
	 * A null result is looked up again on the next call.
	 */
	public static String getUuid (Context context) {
		if (uuid == null) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				uuid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getMeid();
				//GSM phones have an IMEI instead of a MEID
				if (uuid == null)
					uuid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
				//From Android 10 an app gets neither, so the Android ID stands for the device
				if (uuid == null)
					uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			else {
				uuid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			}
		}

		return uuid;
	}

	public JsonObject registrationJson() {
		FirebaseIdService firebaseIdService = new FirebaseIdService(this);
		// setToken is called before getToken so that the registration carries the current push
		// token.
		firebaseIdService.setToken();

		JsonObject json = new JsonObject();
		JsonObject device = new JsonObject();
		String version = "";
		try {
			version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the version is sent as an empty string.
			e.printStackTrace();
		}
		device.addProperty("version", version);
		device.addProperty("uuid", getUuid(this));
		device.addProperty("registration_id", firebaseIdService.getToken());
		device.addProperty("os", "Android");
		device.addProperty("model", getDeviceName());

		json.add("device", device);
		// This uses the static context, so onCreate must have run first.
		json.addProperty("app_id", NetworkService.appId(context));

		return json;
	}

	/**
	 * Upper-cases the first letter at the start and after each whitespace and leaves other
	 * characters as they are. For example, "acme x1" gives "Acme X1" and "1x" gives "1X". Empty or
	 * null input is returned unchanged.
	 */
	private static String capitalize(String s) {
		if (TextUtils.isEmpty(s)) {
			return s;
		}
		char[] arr = s.toCharArray();
		boolean capitalizeNext = true;
		String phrase = "";
		for (char c : arr) {
			if (capitalizeNext && Character.isLetter(c)) {
				phrase += Character.toUpperCase(c);
				capitalizeNext = false;
				continue;
			} else if (Character.isWhitespace(c)) {
				capitalizeNext = true;
			}
			phrase += c;
		}
		return phrase;
	}

	public void logout() {
		final Context mContext = this;
		NetworkService.request("DELETE", this, "unregister_device", registrationJson(), new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				isLoggedIn = false;
				if (AccessToken.getCurrentAccessToken() != null) {
					LoginManager.getInstance().logOut();
				}
				User.nullInstance(mContext);
				NetworkService.setToken(null);
				// The flags clear the back stack, so no logged-in screen remains below the login
				// screen.
				startActivity(new Intent(mContext, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			}
		});
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The check is case-sensitive and avoids repeating the maker: manufacturer "acme" with
		// model "acme X1" gives "Acme X1", and with model "X1" gives "Acme X1".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}
}
