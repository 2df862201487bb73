/*
 * Shares one static token among its calls. onActivityResult sets it only for AUTH_REQUEST_CODE
 * with RESULT_OK and an access_token extra, call adds it to every request form, and logout or an
 * error code 5 clears it. An error code 5 from execute also runs each expired-token handler on the
 * main thread, before the callback's fail.
 */
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the VK SDK (not served by any registry; a sign-in service is not rebuilt). login starts the
 * sign-in for a result (AUTH_ACTION, extra "scope"); whoever plays the sign-in service answers with the extra
 * "access_token" or with RESULT_CANCELED. The token is kept in memory. execute runs an API method as a form
 * POST to {apiHost}/method/{name}.
 */
public class VK {
    public static final String AUTH_ACTION = "com.vk.api.sdk.AUTH";
    public static final int AUTH_REQUEST_CODE = 282;
    public static final String API_VERSION = "5.131";

    public static String apiHost = "https://api.vk.com";

    private static VKAccessToken token;
    private static final List<VKTokenExpiredHandler> tokenExpiredHandlers = new ArrayList<>();

    public static void login(Activity activity, Collection<VKScope> scopes) {
        List<String> names = new ArrayList<>();
        for (VKScope scope : scopes) {
            names.add(scope.name().toLowerCase());
        }
        Intent intent = new Intent(AUTH_ACTION).putExtra("scope", TextUtils.join(",", names));
        activity.startActivityForResult(intent, AUTH_REQUEST_CODE);
    }

    /** Returns false for a result that is not the sign-in's. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != AUTH_REQUEST_CODE) {
            return false;
        }
        String accessToken = data == null ? null : data.getStringExtra("access_token");
        if (resultCode != Activity.RESULT_OK) {
            callback.onLoginFailed(VKAuthCallback.AUTH_CANCELED);
        } else if (accessToken == null) {
            callback.onLoginFailed(VKAuthCallback.UNKNOWN_ERROR);
        } else {
            token = new VKAccessToken(accessToken);
            callback.onLogin(token);
        }
        return true;
    }

    /**
     * Checks only whether a token is held, and tokens here never expire; the real SDK also checks
     * the stored token's validity.
     */
    public static boolean isLoggedIn() {
        return token != null;
    }

    public static void logout() {
        token = null;
    }

    public static void addTokenExpiredHandler(VKTokenExpiredHandler handler) {
        tokenExpiredHandlers.add(handler);
    }

    /** Runs the request off the main thread and answers on it. */
    public static void execute(VKRequest request, VKApiCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String response = call(request);
                main.post(() -> callback.success(response));
            } catch (Exception e) {
                main.post(() -> {
                    if (e instanceof VKApiExecutionException
                            && ((VKApiExecutionException) e).getCode() == VKApiExecutionException.USER_AUTHORIZATION_FAILED) {
                        token = null;
                        for (VKTokenExpiredHandler handler : new ArrayList<>(tokenExpiredHandlers)) {
                            handler.onTokenExpired();
                        }
                    }
                    callback.fail(e);
                });
            }
        }).start();
    }

    private static String call(VKRequest request) throws Exception {
        StringBuilder form = new StringBuilder("v=" + API_VERSION);
        if (token != null) {
            form.append("&access_token=").append(URLEncoder.encode(token.getAccessToken(), "UTF-8"));
        }
        for (Map.Entry<String, String> param : request.getParams().entrySet()) {
            form.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(apiHost + "/method/" + request.getMethod()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
        }
        if (status >= 400) {
            throw new VKApiExecutionException(status, "HTTP " + status);
        }
        JSONObject json = new JSONObject(body.toString("UTF-8"));
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            throw new VKApiExecutionException(error.optInt("error_code"), error.optString("error_msg"));
        }
        return String.valueOf(json.opt("response"));
    }
}
