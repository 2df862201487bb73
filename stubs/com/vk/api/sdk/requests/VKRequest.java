package com.vk.api.sdk.requests;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the VK SDK (not served by any registry): one API method call with its parameters.
 */
public class VKRequest {
    private final String method;
    private final Map<String, String> params = new LinkedHashMap<>();

    public VKRequest(String method) {
        this.method = method;
    }

    public VKRequest addParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
