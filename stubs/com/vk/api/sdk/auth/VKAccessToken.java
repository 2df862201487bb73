package com.vk.api.sdk.auth;

/**
 * Stand-in for the VK SDK (not served by any registry): the access token a sign-in gave.
 */
public class VKAccessToken {
    private final String accessToken;

    /**
     * Holds only the token string, unlike the SDK class, which also carries the user ID and
     * secret.
     */
    public VKAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
