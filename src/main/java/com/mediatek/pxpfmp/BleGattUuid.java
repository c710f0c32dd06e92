package com.mediatek.pxpfmp;

import java.util.UUID;

/**
 * Bluetooth SIG numbers of the services and characteristics used by PXP and FMP.
 */
public class BleGattUuid {
    private static UUID sig(String number) {
        return UUID.fromString("0000" + number + "-0000-1000-8000-00805f9b34fb");
    }

    public static class Service {
        public static final UUID IMMEDIATE_ALERT = sig("1802");
        public static final UUID LINK_LOST = sig("1803");
        public static final UUID TX_POWER = sig("1804");
    }

    public static class Char {
        public static final UUID ALERT_LEVEL = sig("2a06");
        public static final UUID TX_POWER_LEVEL = sig("2a07");
    }
}
