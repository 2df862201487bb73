/*
 * Receives a JSON result from VKActivity; token expiry passes null instead.
 */
package ru.rallara.vkmobile.core;

import org.json.JSONObject;

public interface CallbackJsonHandler {
    void onHandleResult(JSONObject result);
}
