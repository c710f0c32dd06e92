package com.mediatek.pxpfmp;

class ProximityConfig {
	final ProximityProfileService service;
	/**
     * ------- params of Proximity Profile  --------
     */
    // Alert enabled
    public boolean alertEnabled = false;
    // Range alert enabled
    public boolean rangeAlertEnabled = true;
    public int rangeAlertInOut = 1;
    // Path loss threshold of the range alert
    public int rangeAlertThreshold = 65;
    // Disconnect alert enabled, default enabled
    public boolean disconnectAlertEnabled = true;  
    public int pathLossRangeLevel = 2;
    /**
     * Used as the delay before the next RSSI read, after both failed and successful reads.
     */
    public int rssiReadIntervalMs = 1500;
	
	ProximityConfig(ProximityProfileService pps) {
		service = pps;
	}
}
