package com.vk.api.sdk.auth;

/**
 * Stand-in for the VK SDK (not served by any registry): the result of a sign-in.
 */
public interface VKAuthCallback {
    int UNKNOWN_ERROR = 0;
    int AUTH_CANCELED = 1;

    void onLogin(VKAccessToken token);

    void onLoginFailed(int errorCode);
}
