package com.mediatek.pxpfmp;

/**
 * Forwards RSSI readings to the service and ignores TX power results.
 */
class ProximityEventProcessor implements PxpEventProcessor {

	final ProximityProfileService service;
	ProximityEventProcessor(ProximityProfileService pps) {
		service = pps;
	}

	@Override
	public void onReadRssi(int rssi) {
		service.processSetRssi(rssi);
	}

	@Override
	public void onTxPowerRead(int txPowerLevel) {
		// there's nothing to do with TX power now
	}

}
