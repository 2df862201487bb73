/*
 * Stand-in for Huawei Mobile Services (not served by any registry): behaves as on a device
 * without HMS.
 */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
