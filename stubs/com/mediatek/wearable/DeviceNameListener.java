/* Stand-in for the vendor wearable SDK: answer to a rename of the watch. */
package com.mediatek.wearable;

public interface DeviceNameListener {
    void notifyDeviceName(String name);
}
