/*
 * Runs on the ProximityThread looper and turns GATT events into ProximityProfileService actions.
 * Each connection change is compared with the service's saved connectionState. A drop from
 * connected arms a link-loss broadcast (status 1) one second later, which a reconnect within that
 * second cancels; a move from connecting to connected broadcasts status 0. The other messages run
 * link-loss setup, drive the RSSI read loop and pass readings to the event processor.
 */
package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class ProximityHandler extends Handler {

	final ProximityThread thread;
	
	ProximityHandler(ProximityThread proximityThread){
		this.thread = proximityThread;
	}
	/**
     * Message type
     */
    static final int MSG_GATT_STATE_CHANGED = 0;
    static final int MSG_SET_LINKLOSS = 1;
    static final int MSG_POST_RSSI = 2;
    static final int MSG_READ_RSSI = 3;
    static final int MSG_UI_CALLBACK = 4;
    static final int MSG_POST_LINKLOSS_DELAY = 10;
    
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	        case MSG_GATT_STATE_CHANGED:
	            // connectionState holds the previous newState, set below, so this only fires on a
	            // change from connected to disconnected.
	            if(thread.service.connectionState == BluetoothProfile.STATE_CONNECTED
	                    && msg.arg1 == BluetoothProfile.STATE_DISCONNECTED){
	                // The delayed broadcast is posted only when both alertEnabled and
	                // disconnectAlertEnabled are set; with either one off, a disconnect is only
	                // recorded.
	                if(thread.service.params.alertEnabled && 
	                   thread.service.params.disconnectAlertEnabled) {
		                Message msgLinkLossDelay = thread.service.handler.obtainMessage(MSG_POST_LINKLOSS_DELAY);
		                thread.service.handler.sendMessageDelayed(msgLinkLossDelay, 1000);
	    	        }
	            } else if(msg.arg1 == BluetoothProfile.STATE_CONNECTED) {
	                if(thread.service.handler.hasMessages(MSG_POST_LINKLOSS_DELAY)) {
	                    thread.service.handler.removeMessages(MSG_POST_LINKLOSS_DELAY);
	                }
	                // Status 0 is broadcast when connecting turns into connected.
	                if(thread.service.connectionState == BluetoothProfile.STATE_CONNECTING) {
	                	thread.service.broadcastStatusChange(0);
	                }
	            }
	            thread.service.connectionState = msg.arg1;
	            break;
	
	        case MSG_POST_LINKLOSS_DELAY:
	            thread.service.broadcastStatusChange(1);
	            break;
	            
	        case MSG_SET_LINKLOSS:
	            thread.service.processSetLinkLost();
	            break;
	
	        case MSG_POST_RSSI:
	            thread.service.processInitLinkLostAndTxPower();
	            // falls through to start reading RSSI
	
	        case MSG_READ_RSSI:
	            // Each onReadRemoteRssi result, success or failure, posts MSG_READ_RSSI again
	            // after rssiReadIntervalMs, so this case forms a repeating poll.
	            thread.service.readRssi();
	            break;
	
	        case MSG_UI_CALLBACK:
	            // call back new RSSI reading, it may trigger action of linklost alter
	        	if (thread.service.eventProcessor != null) {
	        		thread.service.eventProcessor.onReadRssi(msg.arg1);
	        	}
	            break;
	            
	        default:
	            Log.e("[BLE][PXP]ProximityProfileService", "mHanderThread, unknown message type");
	            break;
	    }
	
	}
}
