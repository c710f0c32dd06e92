/*
 * Answers GATT server requests from remote devices for an FmpGattServer, whose gattServer field is
 * checked before every reply; while it is null no response is sent. Reads return the stored
 * characteristic or descriptor value from the requested offset onward, and writes splice the
 * incoming bytes into the stored value at that offset. A normal characteristic write also reads
 * the first byte as an unsigned level and passes it to the server's alerter, and a disconnect
 * sends level 0. onServiceAdded cancels the pending service-status timeout that GattServerHandler
 * arms and marks the service as up.
 */
package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.Arrays;

class FmpGattServerCallback extends BluetoothGattServerCallback {

    final FmpGattServer fmpGattServer;

    FmpGattServerCallback(FmpGattServer fGattServer) {
    	fmpGattServer = fGattServer;
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device,
            int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        
        Log.d("FmpGattServer", "onCharacteristicReadRequest - incoming request: " + device.getName());
        Log.d("FmpGattServer", "onCharacteristicReadRequest -        requestId: " + requestId);
        Log.d("FmpGattServer", "onCharacteristicReadRequest -           offset: " + offset);        
        Log.d("FmpGattServer", "onCharacteristicReadRequest -             uuid: " +  characteristic.getUuid().toString());
        // A negative offset or one past the end of the value is refused with GATT_INVALID_OFFSET
        // and no data; an offset equal to the length passes and returns an empty array.
        if (!isValidOffset(data, offset)) {
            if (fmpGattServer.gattServer != null) {
                fmpGattServer.gattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_INVALID_OFFSET,
                        offset,
                        null);
            }
            return;
        }
        if (fmpGattServer.gattServer != null) {
                      // Only the tail from offset is sent, e.g. a 5-byte value read at offset 2
                      // yields bytes 2 to 4.
                      fmpGattServer.gattServer.sendResponse(device,
                              requestId,
                              BluetoothGatt.GATT_SUCCESS,
                              offset,
                              Arrays.copyOfRange(data, offset, data.length));
        }
    }
 
    @Override
    public void onDescriptorReadRequest(BluetoothDevice device,
            int requestId, int offset, BluetoothGattDescriptor descriptor) {
        byte[] data = descriptor.getValue();
        Log.v("FmpGattServer", "onDescriptorReadRequest - incoming request: " + device.getName());
        Log.v("FmpGattServer", "onDescriptorReadRequest -        requestId: " + requestId);
        Log.v("FmpGattServer", "onDescriptorReadRequest -           offset: " + offset);        
        Log.v("FmpGattServer", "onDescriptorReadRequest -             uuid: " +  descriptor.getUuid().toString());
        // Same offset check and tail-from-offset reply as for characteristic reads.
        if (!isValidOffset(data, offset)) {
            if (fmpGattServer.gattServer != null) {
                fmpGattServer.gattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_INVALID_OFFSET,
                        offset,
                        null);
            }
            return;
        }
        if (fmpGattServer.gattServer != null) {
                      fmpGattServer.gattServer.sendResponse(device,
                              requestId,
                              BluetoothGatt.GATT_SUCCESS,
                              offset,
                              Arrays.copyOfRange(data, offset, data.length));
        }
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device,
            int requestId, BluetoothGattCharacteristic characteristic,
            boolean preparedWrite, boolean responseNeeded, int offset,
            byte[] value) {
    	byte[] tempValue = characteristic.getValue();
    	byte[] combined;
        Log.d("FmpGattServer", "onCharacteristicWriteRequest - offset:" + offset + " value.length:"
        		 + value.length + " preparedWrite:" + preparedWrite + " responseNeeded:" + responseNeeded);
        
        // A write may start anywhere from 0 to the current length, so it can overwrite or append
        // but never leave a gap; a null stored value allows only offset 0.
        if (!isValidOffset(tempValue, offset)) {
            if (responseNeeded && fmpGattServer.gattServer != null) {
                fmpGattServer.gattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_INVALID_OFFSET,
                        offset,
                        null);
            }
            return;
        }

        // Need to combine values
        if (tempValue == null || tempValue.length < (value.length + offset)){
        	// The write reaches past the stored value, so all old bytes are kept and the new ones
        	// are laid over them from offset. E.g. old {1,2,3}, offset 2, value {9,9} gives
        	// {1,2,9,9}.
        	combined = new byte[offset + value.length];
        	if (tempValue != null) {
        		System.arraycopy(tempValue, 0, combined, 0 , tempValue.length);
        	}
        	System.arraycopy(value, 0, combined, offset, value.length);
        } else {
        	// The write fits inside the stored value, so the result is cut at offset +
        	// value.length and old bytes after the written range are dropped. E.g. old
        	// {1,2,3,4,5}, offset 1, value {9} gives {1,9}.
        	combined = new byte[offset + value.length];
        	System.arraycopy(tempValue, 0, combined, 0 , offset);
        	System.arraycopy(value, 0, combined, offset, value.length);        	
        } 
        Log.v("FmpGattServer", "onCharacteristicWriteRequest- preparedWrite:" + preparedWrite);
       
        // A prepared write is only logged and the combined bytes are discarded; onExecuteWrite
        // does not apply them either, so the stored value stays as it was.
        if (preparedWrite){
        	Log.v("FmpGattServer", "onCharacteristicWriteRequest - preparedWrite write\n");
        } else {        
        	Log.v("FmpGattServer", "onCharacteristicWriteRequest - a normal write\n");
        	// Got a Normal write
        	if (characteristic != null) {
        	    characteristic.setValue(combined);

        	    // The first byte is read as an unsigned level from 0 to 255; getIntValue returns
        	    // null when the value is empty, and then no alert is raised.
        	    Integer level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        	    if (level != null) {
        		    Log.d("FmpGattServer", "level = " + level + ", mAlerter = " + fmpGattServer.alerter);
                    fmpGattServer.alerter.alert(level);
        	    }
        	}
        }
        Log.v("FmpGattServer", "onCharacteristicWriteRequest- responseNeeded:" + responseNeeded);
        // The reply echoes the offset and the bytes as received, not the combined value.
        if (responseNeeded && fmpGattServer.gattServer != null) {
            fmpGattServer.gattServer.sendResponse(device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    offset,
                    value);
        }
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device,
            int requestId, BluetoothGattDescriptor descriptor,
            boolean preparedWrite, boolean responseNeeded, int offset,
            byte[] value) {
    	byte[] tempValue = descriptor.getValue();
    	byte[] combined;
        Log.v("FmpGattServer", "onDescriptorWriteRequest - offset:" + offset + " value.length:"
        		 + value.length + " preparedWrite:" + preparedWrite + " responseNeeded:" + responseNeeded);
        
        if (!isValidOffset(tempValue, offset)) {
            if (responseNeeded && fmpGattServer.gattServer != null) {
                fmpGattServer.gattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_INVALID_OFFSET,
                        offset,
                        null);
            }
            return;
        }

        // Same splice as for characteristics: old bytes are kept when the write extends past them,
        // otherwise the result is cut at offset + value.length. A normal write stores it without
        // any alert.
        if (tempValue.length < (value.length + offset)){
        	combined = new byte[offset + value.length];
        	System.arraycopy(tempValue, 0, combined, 0 , tempValue.length);
        	System.arraycopy(value, 0, combined, offset, value.length);
        } else {
        	combined = new byte[offset + value.length];
        	System.arraycopy(tempValue, 0, combined, 0 , offset);
        	System.arraycopy(value, 0, combined, offset, value.length);        	
        }       
        
        // Prepared descriptor writes are likewise dropped after being logged.
        if (preparedWrite){
        	Log.v("FmpGattServer", "onCharacteristicWriteRequest - preparedWrite write\n");
        } else {        
        	Log.v("FmpGattServer", "onDescriptorWriteRequest - a normal write\n");
        	// Got a Normal write
            descriptor.setValue(combined);
        }

        if (responseNeeded && fmpGattServer.gattServer != null) {
            fmpGattServer.gattServer.sendResponse(device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    offset,
                    value);
        }
    }

    /**
     * Accepts offsets from 0 to the length inclusive, with a null array counted as length 0, so
     * appending exactly at the end is allowed.
     */
    private static boolean isValidOffset(byte[] data, int offset) {
        int length = (data == null) ? 0 : data.length;
        return offset >= 0 && offset <= length;
    }

    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
    	Log.v("FmpGattServer", "onServiceAdded - status:" + status + "service=" + service);
    	// Only a successful add cancels the 3-second MSG_CHECK_SERVICE_STATUS timeout and reports
    	// the service as up; on failure the timeout is left to fire, and that also sets the status
    	// to true.
    	if (status == android.bluetooth.BluetoothGatt.GATT_SUCCESS) {
    		Log.v("FmpGattServer", "onServiceAdded - add service success");
    		if (fmpGattServer.mHandler.hasMessages(GattServerHandler.MSG_CHECK_SERVICE_STATUS)) {
    			fmpGattServer.mHandler.removeMessages(GattServerHandler.MSG_CHECK_SERVICE_STATUS);
    		}
    		FmServiceStatusChangeReceiver.setServiceStatus(true);
    	}
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        Log.v("FmpGattServer", "onExecuteWrite- device:" + device + " requestId:" +
            requestId + " execute:" + execute);
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        Log.v("FmpGattServer", "onConnectionStateChange- device:" + device + " status:"
            + status + " newState:" + newState);
        // A disconnect of any device sends alert level 0 to the alerter.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            fmpGattServer.alerter.alert(0);
        }
    }
}
