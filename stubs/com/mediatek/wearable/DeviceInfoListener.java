/* Stand-in for the vendor wearable SDK: answer to a device-info request. */
package com.mediatek.wearable;

public interface DeviceInfoListener {
    void notifyDeviceInfo(DeviceInfo info);
}
