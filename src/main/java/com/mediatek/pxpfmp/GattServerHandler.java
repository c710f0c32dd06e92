/*
 * Runs the open, close and service-timeout steps for an FmpGattServer on the looper thread that
 * GattServerThread prepares. Opening needs a BluetoothManager, an enabled adapter and no existing
 * server; it then opens the server with the shared callback, arms a 3-second
 * MSG_CHECK_SERVICE_STATUS timeout and adds the services. After a failed open it reposts itself
 * until it succeeds or a close is queued. Closing releases the server and clears the shared
 * gattServer field.
 */
package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class GattServerHandler extends Handler {
	
	final GattServerThread thread;
	GattServerHandler(GattServerThread gattServerThread){
	    thread = gattServerThread;
	}
	 static final int MSG_OPEN_GATT_SERVER = 0;
	 static final int MSG_CLOSE_GATT_SERVER = 1;
	 static final int MSG_CHECK_SERVICE_STATUS = 3;
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case MSG_OPEN_GATT_SERVER:
			Log.v("FmpGattServer", "MSG_OPEN_GATT_SERVER:");
			if (thread.fmpGattServer.bluetoothManager == null) {
                Log.e("FmpGattServer",
                            "openGattServer, mBluetoothManager is null");
                break;
            }
            BluetoothAdapter adapter = thread.fmpGattServer.bluetoothManager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                Log.d("FmpGattServer", "openGattServer, BT is Off");
                break;
            }

            if (thread.fmpGattServer.gattServer != null) {
                Log.v("FmpGattServer", "already started services");
                break;
            }

			try {
				Thread.sleep(100);
				// Checked again after the 100 ms pause in case the field was set in the meantime.
				if (thread.fmpGattServer.gattServer != null) {
					Log.v("FmpGattServer", "already started services -- after sleep");
					break;
				}
                thread.fmpGattServer.gattServer =
                        thread.fmpGattServer.bluetoothManager.openGattServer(thread.fmpGattServer.mContext,
                        		thread.fmpGattServer.gattServerCallback);
                        
                if (thread.fmpGattServer.gattServer != null) {
                	// The timeout is armed before initGattServerServices, so it is already queued
                	// when onServiceAdded tries to remove it.
                	Message msg1 = thread.fmpGattServer.mHandler.obtainMessage(GattServerHandler.MSG_CHECK_SERVICE_STATUS);
                	// give the services 3 seconds to be added
                	thread.fmpGattServer.mHandler.sendMessageDelayed(msg1, 3000L);
                    thread.fmpGattServer.initGattServerServices();
                } else {
                    Log.e("FmpGattServer", "mBluetoothGattServer is null");
                }
			} catch (InterruptedException e) {
				e.printStackTrace();
				thread.fmpGattServer.gattServer = null;
			} catch (Exception e) {
				e.printStackTrace();
				if (thread.fmpGattServer.gattServer != null) {
				    thread.fmpGattServer.gattServer.close();
				}
				thread.fmpGattServer.gattServer = null;
			}
			
			// With no server and no pending close, the open is reposted at once and the service
			// timeout is dropped; a queued MSG_CLOSE_GATT_SERVER ends this loop. The early breaks
			// above skip this step, so a missing manager or a disabled adapter is not retried.
			if (thread.fmpGattServer.gattServer == null 
					&& !thread.fmpGattServer.mHandler.hasMessages(MSG_CLOSE_GATT_SERVER)) {
				thread.fmpGattServer.mHandler.obtainMessage(MSG_OPEN_GATT_SERVER).sendToTarget();
				if (thread.fmpGattServer.mHandler.hasMessages(MSG_CHECK_SERVICE_STATUS)) {
					thread.fmpGattServer.mHandler.removeMessages(MSG_CHECK_SERVICE_STATUS);
				}
			}
			break;
		case MSG_CLOSE_GATT_SERVER:
			Log.v("FmpGattServer", "MSG_CLOSE_GATT_SERVER:");
			if (thread.fmpGattServer.gattServer != null) {
			    thread.fmpGattServer.gattServer.close();
			    thread.fmpGattServer.gattServer = null;
			}
			break;
		case MSG_CHECK_SERVICE_STATUS:
			Log.e("FmpGattServer", "onService time out");
			// Reached only when no successful onServiceAdded arrived within 3 seconds; the status
			// is still reported as true.
			FmServiceStatusChangeReceiver.setServiceStatus(true);
			break;
		default:
		    Log.e("FmpGattServer","mHanderThread, unknown message type");
		    break;
		}
	}
	
	
}
