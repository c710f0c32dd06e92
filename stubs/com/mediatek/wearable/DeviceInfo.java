/* Stand-in for the vendor wearable SDK: what the watch reports about itself. */
package com.mediatek.wearable;

public class DeviceInfo {
    private final String brand;
    private final String model;
    private final String version;
    private final int lcdWidth;
    private final int lcdHeight;
    private final int maxMemory;
    private final boolean gps;
    private final boolean gsm;
    private final boolean sensors;

    public DeviceInfo(String brand, String model, String version, int lcdWidth, int lcdHeight,
            int maxMemory, boolean gps, boolean gsm, boolean sensors) {
        this.brand = brand;
        this.model = model;
        this.version = version;
        this.lcdWidth = lcdWidth;
        this.lcdHeight = lcdHeight;
        this.maxMemory = maxMemory;
        this.gps = gps;
        this.gsm = gsm;
        this.sensors = sensors;
    }

    public boolean isSupportGPS() {
        return gps;
    }

    public boolean isSupportGSM() {
        return gsm;
    }

    public String getVersion() {
        return version;
    }

    public String getModel() {
        return model;
    }

    public String getBrand() {
        return brand;
    }

    public int getMaxMemory() {
        return maxMemory;
    }

    public int getLcdHeight() {
        return lcdHeight;
    }

    public int getLcdWidth() {
        return lcdWidth;
    }

    public boolean getTemperatureSensor() {
        return sensors;
    }

    public boolean getMagneticSensor() {
        return sensors;
    }

    public boolean getHumiditySensor() {
        return sensors;
    }

    public boolean getHRSensor() {
        return sensors;
    }

    public boolean getGyroSensor() {
        return sensors;
    }

    public boolean getGSensor() {
        return sensors;
    }

    public String displayString() {
        return brand + " " + model + "\nVersion: " + version + "\nScreen: " + lcdWidth + "x" + lcdHeight
                + "\nMemory: " + maxMemory + "\nGPS: " + gps + "\nGSM: " + gsm;
    }
}
