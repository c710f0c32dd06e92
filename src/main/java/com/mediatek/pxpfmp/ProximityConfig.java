package com.mediatek.pxpfmp;

class ProximityConfig {
	final ProximityProfileService service;
	/**
     * ------- params of Proximity Profile  --------
     */
    // TX Power read enabled
    public boolean txPowerReadEnabled = false;
    // Link Loss alert enabled
    public boolean linkLostAlertEnabled = true;
    public int linkLostAlertLevel = 1;
    //Default TX power if TX power read is not needed
    public int defaultTxPowerLevel = 65;
    // Immediate Alert enabled, default enabled
    public boolean immediateAlertEnabled = true;  
    public int pathLossRangeLevel = 2;
    /**
     * Used as the delay before the next RSSI read, after both failed and successful reads.
     */
    public int rssiReadIntervalMs = 1500;
	
	ProximityConfig(ProximityProfileService pps) {
		service = pps;
	}
}
