package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Message;
import android.util.Log;

import com.mediatek.wearableProfiles.WearableClientProfile;

/**
 * Client callbacks for the proximity profile. State changes, RSSI and link-loss setup are queued
 * on service.handler to run on ProximityThread.
 */
class ProximityGattCallback extends WearableClientProfile{
	private final static String TAG = "[BLE][PXP]ProximityProfileService";
    private final static String RESPONSE_TAG_PREFIX = "[RSP]";  
    final ProximityProfileService service;
    // For test
    private int rssiSum = 0;
    private int rssiCount = 0;
    /**
     * The start values assume negative RSSI. Any reading below 0 lowers the minimum and any
     * reading above -200 raises the maximum. All four are reset every 100 readings.
     */
    private int minRssi = 0;
    private int maxRssi = -200;
    
    ProximityGattCallback(ProximityProfileService pps) {
    	service = pps;
    }
    
	@Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, RESPONSE_TAG_PREFIX + "onCharacteristicChanged: ");

    }

    /**
     * Callback result when a characteristic has been read.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, RESPONSE_TAG_PREFIX + "onCharacteristicRead: ");
        if (BleGattUuid.Char.TX_POWER_LEVEL.equals(
                characteristic.getUuid())) {
    		// The TX power level is a signed byte at offset 0, so 0xF6 reads as -10.
    		service.onTxPowerReadResult(status, characteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_SINT8, 0));
        }
    }

	/**
     * Callback result when a characteristic has been written. 
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, RESPONSE_TAG_PREFIX + "onCharacteristicWrite: ");
   
    }

    /**
     * Handle the conection event.
     * 1) When connected, keep the gatt and the device address.
     * 2) When disconnected, reset the gatt and the ready flags.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
            int newState) {
        Log.d(TAG, RESPONSE_TAG_PREFIX + "onConnectionStateChange, status = " + status
        		 + ", newState = " + newState); 
        // Every newState, including ones other than connected and disconnected, is forwarded in
        // arg1 of MSG_GATT_STATE_CHANGED.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            service.gatt = gatt;
            service.address = service.gatt.getDevice().getAddress();
        } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            service.gatt = null;
            service.gattReady = false;
            service.txPowerRead = false;
        }
        
        // notify state change
        service.handler.obtainMessage(
            ProximityHandler.MSG_GATT_STATE_CHANGED, newState, 0).sendToTarget();
    }

    /**
     * Callback indicating the result of a descriptor read operation.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
            BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, RESPONSE_TAG_PREFIX + "onDescriptorRead:");
    }

    /**
     * Callback indicating the result of a descriptor write operation.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
            BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, RESPONSE_TAG_PREFIX + "onDescriptorWrite: ");
    }


    /**
     * Callback invoked when the RSSI value for a remote device is read.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    	// Each result schedules the next read, so a failed read is retried at the same interval
    	// with no limit.
    	int delayTime = service.params.rssiReadIntervalMs;
        Log.d(TAG, RESPONSE_TAG_PREFIX + "onReadRemoteRssi: ");
        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "mProximityClientCallback:onRssiRead fail, read again");
            Message msg = Message.obtain(service.handler,
                    ProximityHandler.MSG_READ_RSSI);
            service.handler.sendMessageDelayed(msg, delayTime);
        } else {
            Log.v(TAG, "mProximityClientCallback:onRssiRead: " + rssi);

            // test code
            rssiSum += rssi;
            rssiCount++;
            if(rssi < minRssi) {
            	minRssi = rssi; 
            }
            if(rssi > maxRssi){
            	maxRssi = rssi;
            }
            if(rssiCount == 100){
                // Integer division truncates toward zero. For example, a sum of -6550 over 100
                // readings logs -65.
                Log.v(TAG, "[RSSITEST] average:" + rssiSum / rssiCount + ", min:" + minRssi + ", max:" + maxRssi);
                minRssi = 0;
                maxRssi = -200;
                rssiCount = 0;
                rssiSum = 0;
            }
            // test code
            // call back this event to UI change
            service.handler.sendMessage(Message.obtain(
                    service.handler, ProximityHandler.MSG_UI_CALLBACK, rssi, 0));
            // The UI callback is queued before this delayed read, so it is handled first.
            Message msg = Message.obtain(service.handler,
            		ProximityHandler.MSG_READ_RSSI);
            service.handler.sendMessageDelayed(msg, delayTime);
        }
    }

    /**
     * Callback reporting the result of a reliable write transaction .
     */
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Log.d(TAG, RESPONSE_TAG_PREFIX + "onReliableWriteCompleted: ");
    }

    /**
     * Callback invoked when the list of remote services, characteristics and
     * descriptors for the remote device have been updated, ie new services
     * have been discovered.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG, RESPONSE_TAG_PREFIX+ "onServicesDiscovered");

        // A failed discovery is ignored and keeps any characteristics found earlier.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattService linkLostService;
            BluetoothGattService txPowerService;

            // gatt is null after a disconnect, so late results are dropped.
            if (service.gatt == null) {
                return;
            }
            service.gattReady = true;

            // get characteristics and descriptors by service
            linkLostService =
                    service.gatt.getService(BleGattUuid.Service.LINK_LOST);
            txPowerService =
                    service.gatt.getService(BleGattUuid.Service.TX_POWER);
            if (linkLostService != null) {
                // init link lost characteristic
            	service.linkLostChar = linkLostService.getCharacteristic(BleGattUuid.Char.ALERT_LEVEL);
            } else {
            	// Reset to null so a characteristic from an earlier discovery is not kept.
            	service.linkLostChar = null;
                Log.e(TAG,"not support linkLostService");
            }
            if (txPowerService != null) {
                // init tx power characteristic
            	service.txPowerChar = txPowerService.getCharacteristic(BleGattUuid.Char.TX_POWER_LEVEL);
            } else {
            	service.txPowerChar = null;
                Log.e(TAG,"not support txPowerService");
            }

            // Only link-loss setup is queued here. TX power is not requested on discovery.
            if(linkLostService != null) {
                Log.v(TAG, "start SET_LINK_LOST");
                Message msg = Message.obtain(service.handler,
                        ProximityHandler.MSG_SET_LINKLOSS);
                service.handler.sendMessage(msg);
            } else {
                Log.e(TAG, "onServicesDiscovered, not support Link lost");
            }

        }
    }
}
