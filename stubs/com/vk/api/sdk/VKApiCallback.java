package com.vk.api.sdk;

/**
 * Stand-in for the VK SDK (not served by any registry): the answer to an API call, on the main thread.
 * success gets the JSON text of the "response" value.
 */
public interface VKApiCallback {
    void success(String response);

    void fail(Exception error);
}
