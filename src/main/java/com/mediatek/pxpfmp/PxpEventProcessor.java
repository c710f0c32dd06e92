package com.mediatek.pxpfmp;

/**
 * Receiver of proximity profile events.
 */
public interface PxpEventProcessor {
    /*
     * The call back function will call by service while remote device transimit the RSSI
     * 
     * Return: N/A
     */
    public void onReadRssi(int rssi);

    /*
     * The call back function will call by service while get transimit power
     * 
     * Return: N/A
     */
    public void onTxPowerRead(int txPwr); 
}
