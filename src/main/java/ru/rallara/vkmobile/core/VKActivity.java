/*
 * Static bridge that Unity calls to start VK login and user requests, each run in a separate
 * Android activity. login and executeUsers store the caller's callback in a static field and then
 * start VKLogin or VKUserActivity. Those activities report back through SendLoginCallback or
 * SendExecuteUsersCallback, which call the stored callback. Because the callbacks are static,
 * login must run before SendLoginCallback, and executeUsers before SendExecuteUsersCallback.
 */
package ru.rallara.vkmobile.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKTokenExpiredHandler;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.utils.VKUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VKActivity extends Activity {

	private static String DEBUG_TAG = "====VKMobile====";
	/**
	 * Each field holds only the latest callback, so a second call before the first result arrives
	 * replaces the first handler.
	 */
	private static CallbackJsonHandler _executeUsersCallback;
	private static CallbackJsonHandler _loginCallback;
	private static CallbackJsonHandler _tokenExpiredHandler;
	private static CallbackJsonHandler _requestUsersCallback;

	/**
	 * VKLogin sets this on a successful login.
	 */
	public static VKAccessToken VKToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public static void login(String scope, CallbackJsonHandler callback) {
		Log("VKActivity Login. Scope: " + scope);

		_loginCallback = callback;

		Intent intent = new Intent(UnityPlayer.currentActivity, VKLogin.class);
		intent.putExtra("scope", scope);
		// The login outcome reaches the caller through SendLoginCallback from VKLogin, not through
		// this request code.
		UnityPlayer.currentActivity.startActivityForResult(intent, 0);
	}

	public static void logout() {
		VK.logout();
	}

	public static boolean isLoggedIn() {
		return VK.isLoggedIn();
	}

    /**
     * The handler field is replaced; the SDK listener, which calls the latest handler, is
     * registered once.
     */
    public static void addTokenExpiredHandler(CallbackJsonHandler callback) {
        boolean registered = _tokenExpiredHandler != null;
        _tokenExpiredHandler = callback;
        if (!registered) VK.addTokenExpiredHandler(new VKTokenExpiredHandler() {
            @Override
            public void onTokenExpired() {
                // Expiry carries no data, so the handler gets null instead of a JSON object.
                _tokenExpiredHandler.onHandleResult(null);
            }
        });
    }

	// The result comes back through SendExecuteUsersCallback from VKUserActivity.
	public static void executeUsers(String method, String params, CallbackJsonHandler callback) {
		Log("VKActivity Execute For Users");

		_executeUsersCallback = callback;

		Intent intent = new Intent(UnityPlayer.currentActivity, VKUserActivity.class);
		// Tells VKUserActivity which request to run; here it is the code 4.
		intent.putExtra("command", VKCommand.ExecuteUsers);
		intent.putExtra("method", method);
		intent.putExtra("params", params);
		UnityPlayer.currentActivity.startActivity(intent);
	}

	public static String[] getCertificateFingerprint(){
		Log("getCertificateFingerprint");
		Activity activity = UnityPlayer.currentActivity;
		String[] fingerprints = VKUtils.getCertificateFingerprint(activity.getApplicationContext(), activity.getPackageName());

		// Logs each fingerprint so it can be compared with the one registered for the app.
		for(int i = 0; i < fingerprints.length; i++){
			Log("Fingerprint: " + fingerprints[i]);
		}

		return fingerprints;
	}

	public static void SendLoginCallback(boolean success){
		try {
			// Uses the same JSON shape as execute results so one parser handles both, e.g.
			// {"Success":true,"ValueStr":"","ValueInt":0}.
			_loginCallback.onHandleResult(new JSONObject().put("Success", success).put("ValueStr", "").put("ValueInt", 0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void SendExecuteUsersCallback(boolean success, String valueStr, Integer valueInt, VKUserActivity activity){
		Log("SendExecuteUsersCallback: success " + success + ", valueStr: " + valueStr);
		try {
			_executeUsersCallback.onHandleResult(new JSONObject().put("Success", success).put("ValueStr", valueStr).put("ValueInt", valueInt));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Closes the calling activity even when building the JSON threw, so the request screen is
		// always dismissed.
		activity.finishActvity();
	}

	public static void Log(String msg) {
		android.util.Log.d(DEBUG_TAG, msg);
	}
}
