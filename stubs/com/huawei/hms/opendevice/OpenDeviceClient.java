/*
 * Stand-in for Huawei Mobile Services (not served by any registry): behaves as on a device
 * without HMS.
 */
package com.huawei.hms.opendevice;

import com.huawei.hmf.tasks.Task;

public class OpenDeviceClient {
    public Task<OdidResult> getOdid() {
        return Task.failed(new IllegalStateException("HMS Core is not installed"));
    }
}
