package com.vk.api.sdk.auth;

/**
 * Stand-in for the VK SDK (not served by any registry): the access rights a sign-in asks for.
 */
public enum VKScope {
    NOTIFY, FRIENDS, PHOTOS, AUDIO, VIDEO, STORIES, PAGES, STATUS, NOTES, MESSAGES, WALL, ADS, OFFLINE,
    DOCS, GROUPS, NOTIFICATIONS, STATS, EMAIL, MARKET
}
