/*
 * Stand-in for Huawei Mobile Services (not served by any registry): behaves as on a device
 * without HMS.
 */
package com.huawei.hms.opendevice;

public class OdidResult {
    private final String id;

    public OdidResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
