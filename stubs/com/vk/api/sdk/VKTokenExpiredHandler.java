package com.vk.api.sdk;

/**
 * Stand-in for the VK SDK (not served by any registry): told when the stored access token stops being valid.
 */
public interface VKTokenExpiredHandler {
    void onTokenExpired();
}
