package ru.rallara.vkmobile.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Short-lived activity that starts the SDK login, reports the result and closes itself.
 */
public class VKLogin extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VKActivity.Log("===============onCreate VKLogin==============");
        super.onCreate(savedInstanceState);

        Login();
    }
    
    public void Login() {
        VKActivity.Log("VKLogin Login");
        List<VKScope> scope = new ArrayList<>();

        try {
            // Expects a JSON object whose "Items" array holds scope names; on a JSON error or an
            // unknown name the scopes parsed so far are kept.
            JSONObject scopeObj = new JSONObject(getIntent().getStringExtra("scope"));
            JSONArray items = scopeObj.getJSONArray("Items");
            for (int i = 0; i < items.length(); ++i) {
                String str = items.getString(i);
                // Names are upper-cased to match VKScope constants.
                scope.add(VKScope.valueOf(str.toUpperCase()));
            }
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        VKActivity.Log("Scope: " + getIntent().getStringExtra("scope") + ", " + scope.size());
        VK.login(this, scope);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VKAuthCallback callback = new VKAuthCallback() {
            @Override
            public void onLogin(VKAccessToken token) {
                VKActivity.VKToken = token;
                VKActivity.Log("onLogin success.");
                VKActivity.SendLoginCallback(true);
            }

            @Override
            public void onLoginFailed(int errorCode) {
                VKActivity.Log("onLoginFailed: " + errorCode);
                VKActivity.SendLoginCallback(false);
            }
        };

        // When data is null or the SDK doesn't handle the result, the login is reported as failed.
        if (data == null || !VK.onActivityResult(requestCode, resultCode, data, callback)) {
            super.onActivityResult(requestCode, resultCode, data);
            VKActivity.SendLoginCallback(false);
        }

        // Finishes in every case.
        this.finish();
    }
}
