/*
 * Reads the command from the intent. For an ExecuteUsers command it builds an API request from the
 * method name and JSON params, runs it, and sends the outcome through VKActivity. Any other
 * command finishes the activity at once.
 */
package ru.rallara.vkmobile.core;

import android.app.Activity;
import android.os.Bundle;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Short-lived activity that runs the API command given in its intent, answers through VKActivity and
 * closes itself. The "params" extra is a JSON object of the method's parameters.
 */
public class VKUserActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int command = getIntent().getIntExtra("command", VKCommand.None);
        VKActivity.Log("VKUserActivity command: " + command);
        // A missing command extra reads as VKCommand.None.
        if (command == VKCommand.ExecuteUsers) {
            executeUsers(getIntent().getStringExtra("method"), getIntent().getStringExtra("params"));
        } else {
            finishActvity();
        }
    }

    private void executeUsers(String method, String params) {
        VKRequest request = new VKRequest(method);
        try {
            // Null or empty params send the method with no parameters.
            if (params != null && !params.isEmpty()) {
                JSONObject paramsObj = new JSONObject(params);
                for (Iterator<String> keys = paramsObj.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Each JSON key becomes one request parameter, with its value taken as a
                    // string.
                    request.addParam(key, paramsObj.getString(key));
                }
            }
        } catch (JSONException e) {
            // Params that are not valid JSON report failure with the parse message and code 0, and
            // no request is sent.
            VKActivity.SendExecuteUsersCallback(false, e.getMessage(), 0, this);
            return;
        }

        VK.execute(request, new VKApiCallback() {
            @Override
            public void success(String response) {
                VKActivity.SendExecuteUsersCallback(true, response, 0, VKUserActivity.this);
            }

            @Override
            public void fail(Exception error) {
                // An API error supplies its own error code; any other failure reports 0.
                int code = error instanceof VKApiExecutionException ? ((VKApiExecutionException) error).getCode() : 0;
                VKActivity.SendExecuteUsersCallback(false, error.getMessage(), code, VKUserActivity.this);
            }
        });
    }

    public void finishActvity() {
        finish();
    }
}
