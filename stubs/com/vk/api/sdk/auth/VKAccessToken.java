package com.vk.api.sdk.auth;

/**
 * Stand-in for the VK SDK (not served by any registry): an access token with its user and expiry time
 * (0: never expires).
 */
public class VKAccessToken {
    private final int userId;
    private final String accessToken;
    private final long expiresAtMillis;

    public VKAccessToken(int userId, String accessToken, long expiresAtMillis) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.expiresAtMillis = expiresAtMillis;
    }

    public int getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isValid() {
        return expiresAtMillis == 0 || System.currentTimeMillis() < expiresAtMillis;
    }
}
