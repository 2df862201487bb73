package com.vk.api.sdk.exceptions;

/**
 * Stand-in for the VK SDK (not served by any registry): an API call that the server answered with an error.
 */
public class VKApiExecutionException extends Exception {
    public static final int USER_AUTHORIZATION_FAILED = 5;

    private final int code;

    public VKApiExecutionException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
