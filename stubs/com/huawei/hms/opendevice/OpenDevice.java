/*
 * Stand-in for Huawei Mobile Services (not served by any registry): behaves as on a device
 * without HMS.
 */
package com.huawei.hms.opendevice;

import android.content.Context;

public class OpenDevice {
    public static OpenDeviceClient getOpenDeviceClient(Context context) {
        return new OpenDeviceClient();
    }
}
