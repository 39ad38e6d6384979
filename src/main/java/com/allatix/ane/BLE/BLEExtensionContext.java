/*
 * Connects the runtime's native-extension calls to Android's Bluetooth Low Energy API, holding at
 * most one BluetoothGatt connection because each new connect closes the previous one. Scans fill
 * found_devices and retrieved_devices. The listing methods copy those lists into sent_devices, so
 * connectDevice can pick a device by index, and connecting opens a GATT object whose callback
 * object, mGattCallback, drives the connection state. GATT reads, writes and descriptor writes go
 * out one at a time: mCharacState marks the link busy, later requests wait in charQueue, and each
 * completion callback frees the link and sends the next one. Most results reach the caller later
 * as status events carrying JSON, while the listing methods return name;address strings.
 * initBLEManager creates the adapter, handler and queue that the other methods rely on.
 */
package com.allatix.ane.BLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.allatix.ane.BLE.functions.ConnectDeviceFunction;
import com.allatix.ane.BLE.functions.ConnectDeviceUsingAddressFunction;
import com.allatix.ane.BLE.functions.DisconnectDeviceFunction;
import com.allatix.ane.BLE.functions.DiscoverCharsForServiceFunction;
import com.allatix.ane.BLE.functions.DiscoverServicesFunction;
import com.allatix.ane.BLE.functions.EmptySavedDevicesFunction;
import com.allatix.ane.BLE.functions.GetCharacteristicNotificationStatusFunction;
import com.allatix.ane.BLE.functions.GetFoundPeripheralsListFunction;
import com.allatix.ane.BLE.functions.GetRetrievedConnectedPeriphListFunction;
import com.allatix.ane.BLE.functions.GetRetrievedPeriphListFunction;
import com.allatix.ane.BLE.functions.GetValueForCharFunction;
import com.allatix.ane.BLE.functions.InitFunction;
import com.allatix.ane.BLE.functions.IsSupportedFunction;
import com.allatix.ane.BLE.functions.LaunchBTActivationActivityFunction;
import com.allatix.ane.BLE.functions.ReadSignalStrengthFunction;
import com.allatix.ane.BLE.functions.ReadValueForCharFunction;
import com.allatix.ane.BLE.functions.ReconnectLastDeviceFunction;
import com.allatix.ane.BLE.functions.RetrieveConnectedDevicesFunction;
import com.allatix.ane.BLE.functions.RetrieveSavedDevicesFunction;
import com.allatix.ane.BLE.functions.SaveConnectedDeviceFunction;
import com.allatix.ane.BLE.functions.SetCharacteristicNotificationFunction;
import com.allatix.ane.BLE.functions.StartScanningFunction;
import com.allatix.ane.BLE.functions.StopScanningFunction;
import com.allatix.ane.BLE.functions.WriteValueForCharFunction;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class BLEExtensionContext extends FREContext {
	
	/**
	 * Bound to the looper of the thread that calls initBLEManager. It runs the delayed scan stop,
	 * the reconnect timeout and the deferred adapter-state event, so those paths need
	 * initBLEManager to have run first.
	 */
	private Handler mHandler;
	/**
	 * GATT operations that arrived while mCharacState was STATE_TRANSMITTING. handleQueue takes
	 * one entry per completion callback, and the queue is cleared on every connection change and
	 * every new connect.
	 */
	private Queue<QueuedBluetoothGattCharacteristic> charQueue;
	/**
	 * Milliseconds the saved-device scan in retrieveSavedDevices runs before it is stopped and its
	 * matches are reported.
	 */
	private static final long SCAN_PERIOD = 1500;
	private static String TAG = "[BLE]";
	public BluetoothManager bluetoothManager;
	public BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	/**
	 * Holds STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED. Most GATT methods require
	 * STATE_CONNECTED, and only connectDeviceUsingAddress, disconnectDevice and the connection
	 * callbacks change it.
	 */
	private int mConnectionState = STATE_DISCONNECTED;
	/**
	 * Tells the disconnected callback whether to just report the loss or to try one reconnection
	 * to the same address.
	 */
	private Boolean disconnectOnPurpose 	= false;
	/**
	 * True from the reconnection started after an unrequested drop until the next connected
	 * callback, which then rediscovers services quietly and reports reconnectedPeripheral instead
	 * of connectedPeripheral.
	 */
	private Boolean autoReconnect 			= false;
	/**
	 * Suppresses one discoveredServices event, the one from the rediscovery after a reconnect;
	 * discoverServices clears it so that a caller's own request is reported.
	 */
	private Boolean ignoreDiscoverCallback 	= false;
	/**
	 * Holds STATE_READY or STATE_TRANSMITTING, so at most one read, write or descriptor write
	 * started by this class is outstanding. A request is only sent directly when the link is
	 * ready, otherwise it is queued.
	 */
	private int mCharacState		  		= STATE_READY;
	/**
	 * Address of the last device a connection was started for. It is kept after a disconnect so
	 * reconnectLastDevice can reuse it, and it goes into the connection events together with
	 * current_device_name.
	 */
	private String current_device_address;
	private String current_device_name;
	/**
	 * Devices reported by mLeScanCallback, each kept once; only resetFoundDevices empties it.
	 */
	private List<BluetoothDevice> found_devices = new ArrayList<BluetoothDevice>();
	/**
	 * Saved devices seen during a retrieveSavedDevices scan; cleared at the start of each such
	 * scan.
	 */
	private List<BluetoothDevice> retrieved_devices = new ArrayList<BluetoothDevice>();
	/**
	 * Copy of the list last handed out by getFoundDevices, getRetrievedDevices or
	 * getRetrievedConnectedDevices. connectDevice indexes into it, so an index keeps meaning that
	 * list even if the live lists change; one of those methods must have run before connectDevice.
	 */
	private BluetoothDevice[] sent_devices;
	
	public Intent bleActivationIntent;
	
	/**
	 * Result codes returned by the GATT methods; OK is 10, so it stays apart from the error codes
	 * 0 to 7.
	 */
	private static final int OK							= 10;
	private static final int NO_DEVICE_CONNECTED 		= 0;
	private static final int NO_SERVICE_FOUND			= 1;
	private static final int CANT_FIND_CHOOSEN_SERVICE	= 2;
	private static final int CANT_FIND_CHOOSEN_CHARACTERISTIC = 3;
	private static final int CHOOSEN_CHARACTERISTIC_IS_NOT_WRITABLE = 4;
	private static final int BAD_ARGUMENT				= 5;
	private static final int CHOOSEN_CHARACTERISTIC_IS_NOT_NOTIFYABLE = 6;
	private static final int SOMETHING_WENT_WRONG		= 7;
	
	/**
	 * STATE_READY and STATE_TRANSMITTING are compared only with mCharacState, the other three only
	 * with mConnectionState, so equal numbers across the two groups never meet.
	 */
	private static final int STATE_READY		= 0;
	private static final int STATE_TRANSMITTING	= 1;
	private static final int STATE_DISCONNECTED	= 0;
	private static final int STATE_CONNECTING	= 1;
	private static final int STATE_CONNECTED	= 2;
	
	/**
	 * Does no Bluetooth setup; the manager, adapter, handler and queue are created later by
	 * initBLEManager.
	 */
	public BLEExtensionContext() {
		Log.d(TAG,"Creating Extension Context");
		
		
    }
    
	/**
	 * Runs its setup only while bluetoothManager is null, so repeated calls don't register
	 * mReceiver twice or replace charQueue. dispose nulls bluetoothManager, so a call after
	 * dispose sets everything up again.
	 */
	public void initBLEManager(){
		Log.d(TAG,"initBLEManager");
		if(bluetoothManager == null){
			// getSystemService and registerReceiver need the application context and activity, so
			// they are initialised first when missing.
			if(BLEExtension.applicationActivity == null){
				BLEExtension.initApplicationContext();
			}
			bluetoothManager = (BluetoothManager) BLEExtension.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
			bleActivationIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mHandler = new Handler();
			charQueue = new LinkedList<QueuedBluetoothGattCharacteristic>();
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			// From here on, adapter on and off changes reach the caller through mReceiver as
			// discoveryDidRefresh events.
			BLEExtension.applicationActivity.registerReceiver(mReceiver, filter);
		}
		
	}
	
	
    /**
     * Passes the address of the device behind the current GATT object to
     * BLEExtension.addSavedDevice, also while it is still connecting. Returns false when there is
     * no GATT object or no device.
     */
    public Boolean saveConnectedDevice(){
    	if(bluetoothGatt != null){
    		BluetoothDevice device = bluetoothGatt.getDevice();
    		if(device != null){
    			BLEExtension.addSavedDevice(device.getAddress());
    			return true;
    		}
    	}
    	return false;
    }
    /**
     * Finds previously saved devices by scanning for SCAN_PERIOD ms. retrieveDeviceCallback
     * collects the matches, and the delayed task reports them all in one retrievedPeripherals
     * event.
     */
    public void retrieveSavedDevices(){
		retrieved_devices.clear();
		// With no saved addresses no scan runs, and an empty list is reported at once.
		if(BLEExtension.getSavedDevices().length < 1){
			BLEExtension.context.dispatchStatusEventAsync("retrievedPeripherals",
	    			"{\"peripherals\":[]}");
		}else{
			if(bluetoothAdapter == null){
				initBLEManager();
			}
			Boolean started = bluetoothAdapter.startLeScan(retrieveDeviceCallback);
			// If the scan fails to start, an empty list is reported now; the delayed task below
			// still runs and reports the list again.
			if(!started){
				BLEExtension.context.dispatchStatusEventAsync("retrievedPeripherals",
		    			"{\"peripherals\":[]}");
			}
			// Stops the scan after SCAN_PERIOD and builds the JSON by hand. JSONObject.quote
			// escapes each name, and String.valueOf turns a missing name into the text null, so
			// devices named A and B give {"peripherals":[ "A","B"]}.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					bluetoothAdapter.stopLeScan(retrieveDeviceCallback);
					String json = "{\"peripherals\":[ ";
					for(int i=0;i<retrieved_devices.size();i++){
						if(i>0){
							json = json + ",";
						}
						json = json + JSONObject.quote(String.valueOf(retrieved_devices.get(i).getName()));
					}
					json = json + "]}";
					BLEExtension.context.dispatchStatusEventAsync("retrievedPeripherals",
							json);
				}
	        }, SCAN_PERIOD);
		}
    }
    /**
     * Reports only while a device is connected or connecting; while disconnected no event is sent
     * at all.
     */
    public void retrieveConnectedDevices(){
    	Log.d(TAG,"retrieveConnectedDevices called, mConnectionState="+mConnectionState);
    	
    	
    	if(mConnectionState == STATE_DISCONNECTED){
    		Log.d(TAG,"retrieveConnectedDevices ends here");
    		return;
    	}
    	
    	Log.d(TAG,"retrieveConnectedDevices went on");
    	
		// Lists at most one name, that of the device behind bluetoothGatt. While the state is
		// connecting this can be a device whose connection hasn't completed yet.
		String json = "{\"peripherals\":[ ";
		if(bluetoothGatt != null){
    		BluetoothDevice device = bluetoothGatt.getDevice();
    		if(device != null){
    			json = json + JSONObject.quote(String.valueOf(device.getName()));
    		}
    	}
		json = json + "]}";
		Log.d(TAG,"json="+json);
	    		
		BLEExtension.context.dispatchStatusEventAsync("retrievedConnectedPeripherals",
    			json);
		
    }
    /**
     * Returns each retrieved device as name;address, with null for a missing name. It copies the
     * same order into sent_devices, so an index the caller picks from this array can be passed to
     * connectDevice.
     */
    public String[] getRetrievedDevices(){
		sent_devices = new BluetoothDevice[retrieved_devices.size()];
		retrieved_devices.toArray(sent_devices);
		String[] retour = new String[retrieved_devices.size()];
		for(int i=0;i<retrieved_devices.size();i++){
			retour[i] = retrieved_devices.get(i).getName() + ";" + retrieved_devices.get(i).getAddress();
		}
		return retour;
    }
    /**
     * Returns the GATT device as a one-entry array, or an empty array. Either way sent_devices is
     * replaced, so afterwards connectDevice can only use index 0, or nothing.
     */
    public String[] getRetrievedConnectedDevices(){
		
		if(bluetoothGatt != null){
    		BluetoothDevice device = bluetoothGatt.getDevice();
    		if(device != null){
    			sent_devices = new BluetoothDevice[1];
    			sent_devices[0] = device;
    			return new String[]{device.getName() + ";" + device.getAddress()};
    		}
    	}
		sent_devices = new BluetoothDevice[0];
		return new String[0];
    }
    /**
     * Same as getRetrievedDevices but over found_devices; the array order matches sent_devices for
     * later connectDevice calls.
     */
    public String[] getFoundDevices(){
		sent_devices = new BluetoothDevice[found_devices.size()];
		found_devices.toArray(sent_devices);
		String[] retour = new String[found_devices.size()];
		for(int i=0;i<found_devices.size();i++){
			retour[i] = found_devices.get(i).getName() + ";" + found_devices.get(i).getAddress();
		}
		return retour;
    }
    /**
     * Without this, found_devices keeps every device seen since the list was last cleared, across
     * scans.
     */
    public void resetFoundDevices(){
		found_devices.clear();
    }
    /**
     * Returns null when the adapter isn't set up, when the address is null, or when
     * getRemoteDevice rejects the address format with IllegalArgumentException; callers treat null
     * as failure.
     */
    public BluetoothDevice getDevice(String address){
    	BluetoothDevice retour = null;
    	if (bluetoothAdapter == null || address == null) {
            Log.d("getDevice", "BluetoothAdapter not initialized or unspecified address.");
    	}else{
	    	try{
				retour = bluetoothAdapter.getRemoteDevice(address);
	            if (retour == null) {
	                Log.d("getDevice", "Device not found.  Unable to connect.");
	            }
	        }catch(IllegalArgumentException exception){
	    		Log.d("getDevice", "invalid address given.");
	        }
    	}
    	return retour;
    }
    /**
     * Picks by position in the array last returned by a listing method. An index past its end
     * returns false without connecting.
     */
    public Boolean connectDevice(int index){
	    if(index < sent_devices.length){
	    	String adress = sent_devices[index].getAddress();
	    	return connectDeviceUsingAddress(adress);
	    }
	    return false;
    }

	/**
	 * Reuses the address of the last attempted connection and passes autoConnect true to
	 * connectGatt, which asks the platform to connect when the device becomes available instead of
	 * connecting directly. Returns false when no connection was ever attempted.
	 */
	public Boolean reconnectLastDevice(){
		if(current_device_address != null){
			return connectDeviceUsingAddress(current_device_address, true);
		}
		return false;
	}
    /**
     * Direct connection, with autoConnect false.
     */
    public Boolean connectDeviceUsingAddress(final String address){
    	return connectDeviceUsingAddress(address, false);
    }
    /**
     * Returns null when the adapter or the address is missing, false when the address gives no
     * device, and true once connectGatt has been issued. True only means the attempt started; the
     * outcome comes later through onConnectionStateChange.
     */
    public Boolean connectDeviceUsingAddress(final String address, final Boolean autoConnect){
    	if (bluetoothAdapter == null || address == null) {
            Log.d("connectDeviceUsingAddress", "BluetoothAdapter not initialized or unspecified address.");
            return null;
        }

    	// A second call while connecting only logs and then replaces the pending attempt, because
    	// the old GATT object is closed below.
    	if(mConnectionState == STATE_CONNECTING){
    		Log.d("connectDeviceUsingAddress", "Already trying to connect.");
    	}
    	// Drop any previous GATT connection before opening a new one
        if (bluetoothGatt != null) {
        	Log.d("connectDeviceUsingAddress", "resetting bluetoothGatt for connection.");
        	bluetoothGatt.close();
        	bluetoothGatt = null;
        }
        // Operations queued for the old connection must not be sent on the new one, so the queue
        // and the busy flag are reset before connecting.
        mCharacState = STATE_READY;
        charQueue.clear();
        // The reconnect path in onConnectionStateChange assigns autoReconnect from this method's
        // return value after the call returns, so resetting it here doesn't cancel that reconnect.
        disconnectOnPurpose 	= false;
    	autoReconnect 			= false;
        
        if(BLEExtension.applicationContext == null){
        	BLEExtension.initApplicationContext();
        }
        
        BluetoothDevice device = getDevice(address);
        if(device == null){
        	return false;
        }
        
        // mGattCallback receives every event for this connection. mConnectionState becomes
        // connecting only after connectGatt has returned.
        bluetoothGatt = device.connectGatt(BLEExtension.applicationContext, autoConnect, mGattCallback);
        Log.d("connectDeviceUsingAddress", "Trying to create a new connection.");
        // Recorded before the connection succeeds, so reconnectLastDevice can retry a device that
        // never connected.
        current_device_address = address;
        current_device_name = device.getName();
        mConnectionState = STATE_CONNECTING;
        return true;
        
    }
    
    /**
     * disconnectOnPurpose is set before disconnect so that a later disconnected callback is
     * treated as requested and not as a drop needing reconnection. A connection still pending is
     * cancelled the same way.
     */
    public Boolean disconnectDevice() {
    	if (mConnectionState == STATE_DISCONNECTED || current_device_address == null || bluetoothGatt == null) {
    		Log.d("readConnectedDeviceStrength", "No device connected");
    		return false;
    	}
    	
    	disconnectOnPurpose = true;
    	bluetoothGatt.disconnect();
        bluetoothGatt.close();
    	bluetoothGatt = null;
    	// close() unregisters the callback, so no disconnected callback will set the state.
    	mConnectionState = STATE_DISCONNECTED;
    	// The event is sent here rather than from a callback, using the name and address that stay
    	// in the fields after disconnecting.
    	BLEExtension.context.dispatchStatusEventAsync("disconnectedPeripheral", 
    			current_device_name + ";" + current_device_address);
    	
    	return true;
       
    }
    /**
     * Only requests the signal strength; the value arrives in onReadRemoteRssi as a
     * readSignalStrength event. Returns NO_DEVICE_CONNECTED unless fully connected, OK when the
     * request was accepted, and 5 when it was refused.
     */
    public int readConnectedDeviceStrength() {
        int result = NO_DEVICE_CONNECTED;
    	if (mConnectionState != STATE_CONNECTED || current_device_address == null || bluetoothGatt == null) {
    		Log.d("readConnectedDeviceStrength", "No device connected");
    		return result;
    	}
    	if(bluetoothGatt.readRemoteRssi()){
    		result = OK;
    	}else{
    		result = 5;
    	}
    	return result;
    }
	/**
	 * Returns whether the platform accepted the request. The service list arrives later in
	 * onServicesDiscovered as a discoveredServices event.
	 */
	public Boolean discoverServices(){
		Boolean result = false;
        if (mConnectionState != STATE_CONNECTED || current_device_address == null || bluetoothGatt == null){
    		Log.d("discoverServices", "No device connected");
    		return result;
        }
        // Cleared so that this requested discovery is reported even if a reconnect left the flag
        // set.
        ignoreDiscoverCallback = false;
    	result = bluetoothGatt.discoverServices();
        return result;
	}
	/**
	 * Finds a service by uuid and reports its characteristics as a
	 * discoveredCharacteristicsForService event. Return codes: 0 when not connected, 1 when
	 * getServices gives null, 2 when no service matches (an empty list before discovery included),
	 * and OK (10) after the event is sent.
	 */
	public int getCharacteristicsForService(String uuid){
		Log.i("getCharacteristicsForService", "uuid = "+uuid);
		int retour = NO_DEVICE_CONNECTED;
        if (mConnectionState != STATE_CONNECTED || current_device_address == null || bluetoothGatt == null) {
        	Log.i("getCharacteristicsForService", "No device connected");
        }else{
        	retour = NO_SERVICE_FOUND;
        	List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
        	if(gattServices != null){
        		retour = CANT_FIND_CHOOSEN_SERVICE;
        		BluetoothGattService gattService = null;
        		// First pass compares the full UUID text, ignoring case.
        		for (int i = 0; i < gattServices.size(); i++) {
        			gattService = gattServices.get(i);
        			Log.i("getCharacteristicsForService", "gattService.getUuid().toString() = "+gattService.getUuid().toString());
        			if(gattService.getUuid().toString().compareToIgnoreCase(uuid) == 0){
    					retour = OK;
    					break;
    				}
                }
        		// Second pass accepts the short hex form. UUID.timestamp() works only for version
        		// 1 UUIDs and throws otherwise, which the empty catch skips; for
        		// 0000abcd-0000-1000-8000-00805f9b34fb it returns 0xABCD, so a uuid of ABCD or
        		// abcd matches through Long.parseLong(uuid, 16).
        		if(retour != OK){
        			for (int i = 0; i < gattServices.size(); i++) {
            			gattService = gattServices.get(i);
            			try{
            				if(gattService.getUuid().timestamp() == Long.parseLong(uuid, 16)){
                				retour = OK;
                				break;
            				}
            			}catch(Exception exception){
            			}
        				try{
        					if(gattService.getUuid() == UUID.fromString(uuid)){
        						retour = OK;
        						break;
        					}
        				}catch(Exception exception){
        				}
                    }
        		}
        		// gattService is still the service the loop stopped on, because each loop breaks
        		// at its match.
        		if(retour == OK && gattService != null){
        			Log.i("getCharacteristicsForService", "found choosen service");
       			 	List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
       			 	String json = "{\"characteristics\":[";
       			 	for(int i=0;i<gattCharacteristics.size();i++){
       			 		if(i > 0){
       			 			json = json + ", ";
       			 		}
       			 		BluetoothGattCharacteristic gattCharacteristic = gattCharacteristics.get(i);
       			 		// Each set property bit adds its name in a fixed order. A characteristic
       			 		// with READ and NOTIFY gets ["READ","NOTIFY"], and one with no known bits
       			 		// gets an empty array.
       			 		int props = gattCharacteristic.getProperties();
       			 		String properties = "";
       			 		

       			 		if ((props & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
       			 		  properties = properties + "\"READ\"";
       			 		}
       			 		if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
       			 		  if(properties.length() > 0){
       			 		  	properties = properties + ",";
       			 		  }
       			 		  properties = properties + "\"WRITE_WITHOUT_RESPONSE\"";
       			 		}
       			 		if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
       			 		  if(properties.length() > 0){
       			 		  	properties = properties + ",";
       			 		  }
       			 		  properties = properties + "\"WRITE\"";
       			 		}
       			 		if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
       			 		  if(properties.length() > 0){
       			 		  	properties = properties + ",";
       			 		  }
       			 		  properties = properties + "\"NOTIFY\"";
       			 		}
       			 		if ((props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
       			 		  if(properties.length() > 0){
       			 		  	properties = properties + ",";
       			 		  }
       			 		  properties = properties + "\"INDICATE\"";
       			 		}
       			 		if ((props & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
       			 		  if(properties.length() > 0){
       			 		  	properties = properties + ",";
       			 		  }
       			 		  properties = properties + "\"AUTHENTICATED_SIGNED_WRITES\"";
       			 		}
       			 		if ((props & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
       			 		  if(properties.length() > 0){
       			 		  	properties = properties + ",";
       			 		  }
       			 		  properties = properties + "\"EXTENDED\"";
       			 		}
       			 		if ((props & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
       			 		  if(properties.length() > 0){
       			 		  	properties = properties + ",";
       			 		  }
       			 		  properties = properties + "\"BROADCAST\"";
       			 		}

       			 		
       			 		// Same short-form rule as the lookup: version 1 UUIDs become upper-case
       			 		// hex of timestamp(), such as ABCD, and others fall back to the full
       			 		// lower-case text. Either form can be passed back to the lookup methods.
       			 		String str_uuid;
       			 		try{
       			 			str_uuid = Long.toHexString(gattCharacteristic.getUuid().timestamp()).toUpperCase(Locale.US);
       			 		}catch(UnsupportedOperationException exception){
       			 			str_uuid = gattCharacteristic.getUuid().toString();
       			 		}
       			 	Log.d("getCharacteristicsForService", "str_uuid = "+str_uuid);

       			 	
       			 		// Each entry looks like {"uuid":"ABCD","properties":["READ"]}, and entries
       			 		// are joined by a comma and a space.
       			 		json = json + "{\"uuid\":\""+str_uuid+"\","+
       			 	    	 "\"properties\":["+properties+"]"+
       			 	    	 "}";
       			 		
       			 	}
       			 	json = json + "]}";
       			 	BLEExtension.context.dispatchStatusEventAsync("discoveredCharacteristicsForService", 
       			 			json);
        		}else{
        			Log.i("getCharacteristicsForService", "Did not find choosen service");
        		}
            }else{
            	Log.i("getCharacteristicsForService", "No service discovered");
            }
        }
		return retour;
	}
	/**
	 * Searches every discovered service for the characteristic, then reads it now or queues the
	 * read. Codes: 0 not connected, 1 no service list, 3 not found, 7 refused, OK when sent or
	 * queued. The value arrives later as gotValueForCharacteristic from onCharacteristicRead.
	 */
	public int readValueForCharacteristic(final String uuid){
		Log.d("readValueForCharacteristic", "uuid = "+uuid);
		int retour = NO_DEVICE_CONNECTED;
        if (mConnectionState != STATE_CONNECTED || current_device_address == null || bluetoothGatt == null) {
        	Log.d("readValueForCharacteristic", "No device connected");
        }else{
        	retour = NO_SERVICE_FOUND;
        	List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
        	if(gattServices != null){
        		retour = CANT_FIND_CHOOSEN_CHARACTERISTIC;
        		BluetoothGattCharacteristic gattCharacteristic = null;
        		// The inner loops break only themselves, and the check at the end of the outer
        		// loop stops the service scan once retour is OK. When nothing matches,
        		// gattCharacteristic holds the last one looked at, but retour stays 3, so it isn't
        		// used.
        		for (BluetoothGattService gattService : gattServices) {
        			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
        			for(int i=0;i<gattCharacteristics.size();i++){
        				gattCharacteristic = gattCharacteristics.get(i);
        				if(gattCharacteristic.getUuid().toString().compareToIgnoreCase(uuid) == 0){
        					retour = OK;
        					break;
        				}
                    }
        		if(retour != OK){
        			for(int i=0;i<gattCharacteristics.size();i++){
        				gattCharacteristic = gattCharacteristics.get(i);
        				try{
            				if(gattCharacteristic.getUuid().timestamp() == Long.parseLong(uuid, 16)){
                				retour = OK;
                				break;
            				}
            			}catch(Exception exception){
            			}
        				try{
        					if(gattCharacteristic.getUuid() == UUID.fromString(uuid)){
        						retour = OK;
        						break;
        					}
        				}catch(Exception exception){
        				}
                    }
        		}
                if(retour == OK){
                	break;
                }
                
            }
        		
        		if (gattCharacteristic != null && retour == OK){
        			// While another operation is outstanding, the read waits in charQueue, and
        			// handleQueue sends it after the current one completes; OK then means queued.
        			if(mCharacState != STATE_READY){
        				Log.d(TAG,"adding to queue "+gattCharacteristic.getUuid().toString());
        				charQueue.add(new QueuedBluetoothGattCharacteristic(gattCharacteristic,false,null));
        				return retour;
        			}
                	// Marks the link busy before issuing the read; onCharacteristicRead sets it
                	// back to ready and drains the queue. A refused read gets no callback, so it
                	// frees the link at once.
                	mCharacState = STATE_TRANSMITTING;
        			if(!bluetoothGatt.readCharacteristic(gattCharacteristic)){
        				mCharacState = STATE_READY;
        				retour = SOMETHING_WENT_WRONG;
        			}
               	 	
        			
        			Log.d("readValueForCharacteristic", "went to end !");
        		}else{
        			Log.d("readValueForCharacteristic", "could not find characteristic");
        		}
            }else{
            	Log.d("readValueForCharacteristic", "No service discovered");
            }
        }
		return retour;
	}
	/**
	 * Same lookup as readValueForCharacteristic, but CHOOSEN_CHARACTERISTIC_IS_NOT_WRITABLE (4)
	 * marks a match. It becomes OK only when WRITE or WRITE_NO_RESPONSE is set, so a read-only
	 * match returns 4 and no match returns 3.
	 */
	public int writeValueForCharacteristic(final String uuid, final byte[] value){
		Log.d("writeValueForCharacteristic", "uuid = "+uuid);
		
		int retour = NO_DEVICE_CONNECTED;
        if (mConnectionState != STATE_CONNECTED || current_device_address == null || bluetoothGatt == null) {
        	Log.d("writeValueForCharacteristic", "No device connected");
        }else{
        	retour = NO_SERVICE_FOUND;
        	List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
        	if(gattServices != null){
        		retour = CANT_FIND_CHOOSEN_CHARACTERISTIC;
        		BluetoothGattCharacteristic gattCharacteristic = null;
        		for (BluetoothGattService gattService : gattServices) {
        			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
        			for(int i=0;i<gattCharacteristics.size();i++){
        				gattCharacteristic = gattCharacteristics.get(i);
        				if(gattCharacteristic.getUuid().toString().compareToIgnoreCase(uuid) == 0){
        					retour = CHOOSEN_CHARACTERISTIC_IS_NOT_WRITABLE;
        					break;
        				}
                    }
        		if(retour != CHOOSEN_CHARACTERISTIC_IS_NOT_WRITABLE){
        			for(int i=0;i<gattCharacteristics.size();i++){
        				gattCharacteristic = gattCharacteristics.get(i);
        				try{
            				if(gattCharacteristic.getUuid().timestamp() == Long.parseLong(uuid, 16)){
                				retour = CHOOSEN_CHARACTERISTIC_IS_NOT_WRITABLE;
                				break;
            				}
            			}catch(Exception exception){
            			}
        				try{
        					if(gattCharacteristic.getUuid() == UUID.fromString(uuid)){
        						retour = OK;
        						break;
        					}
        				}catch(Exception exception){
        				}
                    }
        		}
                if(retour == CHOOSEN_CHARACTERISTIC_IS_NOT_WRITABLE){
                	break;
                }
                
            }
        		if (gattCharacteristic != null && retour == CHOOSEN_CHARACTERISTIC_IS_NOT_WRITABLE){
        		 
        			int props = gattCharacteristic.getProperties();
        			if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 ||
    			 		    (props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
        				// The bytes are stored on the characteristic before any queueing, because
        				// a queued entry holds only the characteristic and writeCharacteristic
        				// sends the value stored on it.
        				gattCharacteristic.setValue(value);
        				retour = OK;
        			}
        			
        			if(retour != OK){
        				Log.d("writeValueForCharacteristic", "characteristic is not writable");
            			return retour;
            		} 
        			
        			// OK here means queued. The write result arrives as
        			// wroteValueForCharacteristic from onCharacteristicWrite, like a direct write.
        			if(mCharacState != STATE_READY){
        				Log.d(TAG,"adding to write queue "+gattCharacteristic.getUuid().toString());
        				charQueue.add(new QueuedBluetoothGattCharacteristic(gattCharacteristic,true,null));
        				return retour;
        			}
                	mCharacState = STATE_TRANSMITTING;
        			if(!bluetoothGatt.writeCharacteristic(gattCharacteristic)){
        				mCharacState = STATE_READY;
        				retour = SOMETHING_WENT_WRONG;
        			}
               	 	
        			
        			Log.d("writeValueForCharacteristic", "went to end !");
        		}else{
        			Log.d("writeValueForCharacteristic", "could not find characteristic");
        		}
            }else{
            	Log.d("writeValueForCharacteristic", "No service discovered");
            }
        }
		return retour;
	}
	
	/**
	 * Returns the value last stored on the characteristic by a read or a notification, without
	 * contacting the device. The key is service/characteristic, each part short hex or full UUID,
	 * such as ABCD/1234, and parts after the second are ignored. Returns null for a key without a
	 * slash, no GATT object, no service list or no match.
	 */
	public byte[] getValueForCharacteristic(String key){
		
		Log.d("getValueForCharacteristic", "called - key : "+key);
		String[] uuids = key.split("/");
		if(uuids.length < 2){
			Log.d("getValueForCharacteristic", "invalid key : "+key);
			return null;
		}
		
		// Only bluetoothGatt is checked, not mConnectionState, so stored values stay readable
		// while a connection is pending.
		if(bluetoothGatt == null){
			Log.d("getValueForCharacteristic", "No device connected");
			return null;
		}
		List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
    	if(gattServices != null){
    		int retour = CANT_FIND_CHOOSEN_SERVICE;
    		BluetoothGattService gattService = null;
    		for (int i = 0; i < gattServices.size(); i++) {
    			gattService = gattServices.get(i);
    			try{
    				// A full UUID part fails Long.parseLong and reaches the equals test. A short
    				// hex part matches by timestamp, and the exception UUID.fromString throws for
    				// it is swallowed.
    				if(gattService.getUuid().timestamp() == Long.parseLong(uuids[0], 16)){
        				retour = OK;
        				break;
    				}
    			}catch (Exception exception){
    			}
				try{
					if(gattService.getUuid().equals(UUID.fromString(uuids[0]))){
						retour = OK;
						break;
					}
				}catch(Exception exception){
				}
            }
    		if(retour == OK && gattService != null){
    			retour = CANT_FIND_CHOOSEN_CHARACTERISTIC;
    			BluetoothGattCharacteristic gattCharacteristic = null;
    			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
    			for (int i = 0; i < gattCharacteristics.size(); i++) {
         			gattCharacteristic = gattCharacteristics.get(i);
         			try{
        				if(gattCharacteristic.getUuid().timestamp() == Long.parseLong(uuids[1], 16)){
            				retour = OK;
            				break;
        				}
        			}catch(Exception exception){
        			}
     				try{
     					if(gattCharacteristic.getUuid().equals(UUID.fromString(uuids[1]))){
     						retour = OK;
     						break;
     					}
     				}catch(Exception exception){
     				}
                }
    			
    			
    			if (gattCharacteristic != null && retour == OK){
                	Log.d("getValueForCharacteristic", "went to the end");
                	return gattCharacteristic.getValue();
                	
                }else{
                	Log.d("getValueForCharacteristic", "could not find characteristic");
                	return null;
                }
    		}else{
    			Log.d("getValueForCharacteristic", "Did not find choosen service");
    			return null;
    		}
    	}else{
    		Log.d("getValueForCharacteristic", "No service discovered");
    		return null;
    	}
	}
	/**
	 * Switches notifications in two steps: setCharacteristicNotification sets local delivery to
	 * onCharacteristicChanged, then the configuration descriptor is written so the device starts
	 * or stops sending. Codes: 0, 1 and 3 as in the other lookups; 6 without NOTIFY (INDICATE-only
	 * included); 7 when the local call fails, the descriptor is missing or the write is refused;
	 * OK when sent or queued. Completion arrives as updateNotificationStateForCharacteristic.
	 */
	public int setCharacteristicNotificationForCharacteristic(final String uuid, final boolean value){
		Log.d("setCharacteristicNotificationForCharacteristic", "uuid = "+uuid);
		int retour = NO_DEVICE_CONNECTED;
        if (mConnectionState != STATE_CONNECTED || current_device_address == null || bluetoothGatt == null) {
        	Log.d("setCharacteristicNotificationForCharacteristic", "No device connected");
        }else{
        	retour = NO_SERVICE_FOUND;
        	List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
        	if(gattServices != null){
        		retour = CANT_FIND_CHOOSEN_CHARACTERISTIC;
        		BluetoothGattCharacteristic gattCharacteristic = null;
        		for (BluetoothGattService gattService : gattServices) {
        			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
        			for(int i=0;i<gattCharacteristics.size();i++){
        				gattCharacteristic = gattCharacteristics.get(i);
        				if(gattCharacteristic.getUuid().toString().compareToIgnoreCase(uuid) == 0){
        					// CHOOSEN_CHARACTERISTIC_IS_NOT_NOTIFYABLE marks "found". Below, it
        					// becomes SOMETHING_WENT_WRONG once NOTIFY is supported, and OK when
        					// the descriptor write is sent or queued.
        					retour = CHOOSEN_CHARACTERISTIC_IS_NOT_NOTIFYABLE;
        					break;
        				}
                    }
        		if(retour != CHOOSEN_CHARACTERISTIC_IS_NOT_NOTIFYABLE){
        			for(int i=0;i<gattCharacteristics.size();i++){
        				gattCharacteristic = gattCharacteristics.get(i);
        				try{
            				if(gattCharacteristic.getUuid().timestamp() == Long.parseLong(uuid, 16)){
            					retour = CHOOSEN_CHARACTERISTIC_IS_NOT_NOTIFYABLE;
                				break;
            				}
            			}catch(Exception exception){
            			}
        				try{
        					if(gattCharacteristic.getUuid() == UUID.fromString(uuid)){
        						retour = CHOOSEN_CHARACTERISTIC_IS_NOT_NOTIFYABLE;
        						break;
        					}
        				}catch(Exception exception){
        				}
                    }
        		}
                if(retour == CHOOSEN_CHARACTERISTIC_IS_NOT_NOTIFYABLE){
                	break;
                }
                
            }
        		if (gattCharacteristic != null && retour == CHOOSEN_CHARACTERISTIC_IS_NOT_NOTIFYABLE){
        			int props = gattCharacteristic.getProperties();
        			
        			if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
        				retour = SOMETHING_WENT_WRONG;
        				
        				Log.d("setCharacteristicNotificationForCharacteristic", "set value to "+value);
        				final BluetoothGattDescriptor descriptor;
        				if (bluetoothGatt.setCharacteristicNotification(gattCharacteristic, value)) {
        		            
        		            descriptor =
        		            		gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        		            if (descriptor != null) {
        		            	// The value is set on the descriptor before any queueing, because
        		            	// a queued entry sends the descriptor object as it stands.
        		            	if(value){
        		            		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        		            	}else{
        		            		descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        		            	}
        		            	Log.d("setCharacteristicNotificationForCharacteristic", "mCharacState="+mCharacState);
        		            	if(mCharacState != STATE_READY){
                    				Log.d(TAG,"adding to descriptorWrite queue "+gattCharacteristic.getUuid().toString());
                    				charQueue.add(new QueuedBluetoothGattCharacteristic(gattCharacteristic,false,descriptor));
                    				return OK;
                    			}
        		            	Log.d("setCharacteristicNotificationForCharacteristic", "transmit");
                            	mCharacState = STATE_TRANSMITTING;
            					if(bluetoothGatt.writeDescriptor(descriptor)){
            						retour = OK;
            					}else{
            						mCharacState = STATE_READY;
            					}
        		            }
        		        }else{Log.d("setCharacteristicNotificationForCharacteristic", "something went wrong");}
        			}
        			
        			if(retour != OK){
        				Log.d("setCharacteristicNotificationForCharacteristic", "result not OK");
            		} 
        			
        			Log.d("setCharacteristicNotificationForCharacteristic", "went to end --> cool!");
        		}else{
        			Log.d("setCharacteristicNotificationForCharacteristic", "could not find characteristic");
        		}
            }else{
            	Log.d("setCharacteristicNotificationForCharacteristic", "No service discovered");
            }
        }
		return retour;
	}
	
	/**
	 * Answers from the descriptor value held locally and sends no request to the device. Returns
	 * false when not connected, when nothing matches, or when the characteristic has no
	 * configuration descriptor.
	 */
	public boolean getCharacteristicNotificationForCharacteristic(final String uuid){
		Log.d("getCharacteristicNotificationForCharacteristic", "uuid = "+uuid);
		boolean result = false;
        if (mConnectionState != STATE_CONNECTED || current_device_address == null || bluetoothGatt == null) {
        	Log.d("getCharacteristicNotificationForCharacteristic", "No device connected");
        	return result;
        }

        List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
    	if(gattServices != null){
    		int retour = CANT_FIND_CHOOSEN_CHARACTERISTIC;
    		BluetoothGattCharacteristic gattCharacteristic = null;
    		for (BluetoothGattService gattService : gattServices) {
    			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
    			for(int i=0;i<gattCharacteristics.size();i++){
    				gattCharacteristic = gattCharacteristics.get(i);
    				if(gattCharacteristic.getUuid().toString().compareToIgnoreCase(uuid) == 0){
    					retour = CHOOSEN_CHARACTERISTIC_IS_NOT_NOTIFYABLE;
    					break;
    				}
                }
    		if(retour != CHOOSEN_CHARACTERISTIC_IS_NOT_NOTIFYABLE){
    			for(int i=0;i<gattCharacteristics.size();i++){
    				gattCharacteristic = gattCharacteristics.get(i);
    				try{
        				if(gattCharacteristic.getUuid().timestamp() == Long.parseLong(uuid, 16)){
        					retour = CHOOSEN_CHARACTERISTIC_IS_NOT_NOTIFYABLE;
            				break;
        				}
        			}catch(Exception exception){
        			}
    				try{
    					if(gattCharacteristic.getUuid() == UUID.fromString(uuid)){
    						retour = CHOOSEN_CHARACTERISTIC_IS_NOT_NOTIFYABLE;
    						break;
    					}
    				}catch(Exception exception){
    				}
                }
    		}
            if(retour == CHOOSEN_CHARACTERISTIC_IS_NOT_NOTIFYABLE){
            	break;
            }
            
        }
    		
    		if (gattCharacteristic != null && retour == CHOOSEN_CHARACTERISTIC_IS_NOT_NOTIFYABLE){
    			final BluetoothGattDescriptor descriptor =
        		            		gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
    			if (descriptor == null) {
    			    return false;    // No client characteristic configuration descriptor
    			}
    			Log.d("getCharacteristicNotificationForCharacteristic", "went to end !");
    			return descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
    		}else{
    			Log.d("getCharacteristicNotificationForCharacteristic", "could not find characteristic");
    			return false;
    		}
        }else{
        	Log.d("getCharacteristicNotificationForCharacteristic", "No service discovered");
        	return false;
        }
	}
	
    /**
     * Turns each GATT event into a status event. The completion callbacks also free the link and
     * call handleQueue, so queued operations go out one after another.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Any connection change first drops the outstanding and queued operations, since they
        // can't complete on a link that changed.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        	Log.i(TAG, "onConnectionStateChange : "+newState);
        	mCharacState = STATE_READY;
        	charQueue.clear();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                disconnectOnPurpose 	= false;
                Log.i("onConnectionStateChange", "Connected to GATT server.");
                BluetoothDevice device = gatt.getDevice();
                if(device != null){
                	current_device_address = device.getAddress();
                	current_device_name = device.getName();
                }
                // autoReconnect is true only after the drop handling below started a reconnect.
                // Services are rediscovered so the lookups work again, and ignoreDiscoverCallback
                // keeps that discovery from sending discoveredServices.
                if(autoReconnect){
                	ignoreDiscoverCallback 	= true;
                	// Attempts to discover services after successful connection.
                	gatt.discoverServices();
                	autoReconnect = false;
                	BLEExtension.context.dispatchStatusEventAsync("reconnectedPeripheral", 
                			current_device_name +";"+ current_device_address);
                }else{
                	BLEExtension.context.dispatchStatusEventAsync("connectedPeripheral", 
                			current_device_name +";"+ current_device_address);
                }
                
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            	if(disconnectOnPurpose){
                	mConnectionState = STATE_DISCONNECTED;
                	BLEExtension.context.dispatchStatusEventAsync("disconnectedPeripheral", 
                			current_device_name +";"+ current_device_address);
                }else{
        			// An unrequested drop gets one reconnection attempt to the same address with
        			// autoConnect false, plus a 5000 ms timeout that gives up unless the manager
        			// reports a GATT-connected device by then.
        			disconnectOnPurpose 	= false;
        			if(bluetoothGatt != null){
        				Log.i(TAG, "Attempting to reconnect to dongle");
	        			BluetoothDevice device = bluetoothGatt.getDevice();
	        			if(device != null){
	        				// connectDeviceUsingAddress closes this GATT object, clears
	        				// autoReconnect and opens a new connection. Its result is assigned
	        				// after it returns, so autoReconnect ends up true when the attempt
	        				// started.
	        				autoReconnect = connectDeviceUsingAddress(device.getAddress());
	        				if(autoReconnect){
	        					// The timeout runs even after a successful reconnect. The
	        					// connected-devices check counts every device the manager reports
	        					// over GATT, and when it finds one the task leaves everything as
	        					// it is.
	        					mHandler.postDelayed(new Runnable() {
	        						@Override
	        						public void run() {
	        							Log.d(TAG, "autoReconnect timeout, mConnectionState="+mConnectionState);
	        							if(bluetoothGatt != null){
		        							if(bluetoothManager != null){
		        								Log.d(TAG, "bluetoothManager.getConnectedDevices="+bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size());
		        								if(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size() > 0){
		        									// In case the second connection attempt has then succeed
		        									return;
		        								}
		        							}
		        							bluetoothGatt.close();
		        							bluetoothGatt = null;
	        							}
        						    	// Giving up reports disconnectedPeripheral with the name
        						    	// and address of the lost device.
        						    	mConnectionState = STATE_DISCONNECTED;
        						    	BLEExtension.context.dispatchStatusEventAsync("disconnectedPeripheral", 
	        	        	        			current_device_name +";"+ current_device_address);
	        						}
	        				    }, 5000);
	        					return;
	        				}
	        				// The attempt didn't start, so the drop is reported at once.
	        				mConnectionState = STATE_DISCONNECTED;
	        				BLEExtension.context.dispatchStatusEventAsync("disconnectedPeripheral", 
	        						current_device_name +";"+ current_device_address);
	        				return;
	        			}
        			}
        			// With no GATT object to take the device from, the drop is reported without
        			// retrying.
        			mConnectionState = STATE_DISCONNECTED;
        			BLEExtension.context.dispatchStatusEventAsync("disconnectedPeripheral", 
        					current_device_name +";"+ current_device_address);
                }
                    
                Log.i("onConnectionStateChange", "Disconnected from GATT server.");
            }
        }
        // Sends the RSSI as a plain number string, such as -60, whatever the status.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status){
        	Log.i("onReadRemoteRssi", rssi + " db" );
        	BLEExtension.context.dispatchStatusEventAsync("readSignalStrength", ""+rssi);
        }
        // Builds a services list only on success and when the device matches
        // current_device_address; otherwise the event carries an error object. Each entry gives
        // uuid in the short form used by the lookups and description with the full text, for
        // example {"uuid":"ABCD","description":"0000abcd-0000-1000-8000-00805f9b34fb"}.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        	Log.d("onServicesDiscovered", "received");
        	String json = "{\"error\": \"unknown error\"}";
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	if(gatt.getDevice().getAddress() == current_device_address){
            		List<BluetoothGattService> services = gatt.getServices();
    			 	 json = "{\"services\":[ ";
    			 	 for(int i=0;i<services.size();i++){
    			 		 if(i>0){
    			 			 json = json + ",";
    			 		 }
    			 		 String str_uuid;
    			 		 try{
    			 			 str_uuid = Long.toHexString(services.get(i).getUuid().timestamp()).toUpperCase(Locale.US);
    			 		 }catch(UnsupportedOperationException exception){
    			 			 str_uuid = services.get(i).getUuid().toString();
    			 		 }
    			 		 json = json +	"{"+
    			 	    		 "\"uuid\":\""+str_uuid+"\","+
    			 	    		 "\"description\":\""+services.get(i).getUuid().toString()+"\""+
    			 	    	 "}";
    			 	 }
    			 	 json = json + "]}";
            	}else{
            		json = "{\"error\": \"wrong device\"}";
            	}
            } else {
            	Log.d(TAG, "onServicesDiscovered received: " + status);
            }
            // Either way the flag is used up, so each reconnect suppresses one event.
            if(ignoreDiscoverCallback){
            	ignoreDiscoverCallback = false;
            }else{
            	BLEExtension.context.dispatchStatusEventAsync("discoveredServices", 
            			json);
            }
        }

        // Frees the link before reporting. handleQueue marks it busy again only if something is
        // waiting, so with an empty queue the next request goes straight out.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        	mCharacState = STATE_READY;
        	String json = "{\"error\": {\"desc\":\"unknown error\",\"uuid\":\"???\"}}";
        	try{
        		BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        		String char_uuid;
        		try{
        			char_uuid = Long.toHexString(characteristic.getUuid().timestamp()).toUpperCase(Locale.US);
        		}catch(UnsupportedOperationException exception){
        			char_uuid = characteristic.getUuid().toString();
        		}
	            // On failure, desc carries the numeric GATT status, and uuid uses the same
	            // short-form rule as elsewhere.
	            if (status == BluetoothGatt.GATT_SUCCESS) {
	            	json = "{\"status\": true,\"uuid\":\""+char_uuid+"\"}";
	            } else {
	            	json = "{\"error\": {\"desc\":\""+status+"\",\"uuid\":\""+char_uuid+"\"}}";
	            	Log.d(TAG, "onCharacteristicRead received: " + status);
	            }
        	}catch (Exception exception){Log.d("Exception", exception.getStackTrace()[0].toString());
            }

            BLEExtension.context.dispatchStatusEventAsync("updateNotificationStateForCharacteristic", 
            		json);
            handleQueue();
        }

        // Handles unsolicited notifications, so unlike the completion callbacks it leaves
        // mCharacState and charQueue alone. If any step below throws, the event carries an error
        // object with the characteristic uuid once that uuid is known.
        @Override // characteristic notifications
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        	String json = "{\"error\": {\"desc\":\"unknown error\",\"uuid\":\"???\"}}";
        	try{
        		String service_uuid;
        		try{
	    			
        			service_uuid = Long.toHexString(characteristic.getService().getUuid().timestamp()).toUpperCase(Locale.US);
	    		}catch(UnsupportedOperationException exception){
	    			service_uuid = characteristic.getService().getUuid().toString();
	    		}
        		String char_uuid;
        		try{
        			char_uuid = Long.toHexString(characteristic.getUuid().timestamp()).toUpperCase(Locale.US);
        		}catch(UnsupportedOperationException exception){
        			char_uuid = characteristic.getUuid().toString();
        		}
        		json = "{\"error\": {\"desc\":\"unknown error\",\"uuid\":\""+char_uuid+"\"}}";
        	
        		byte[] data = characteristic.getValue();
	        	String hex = "";
	        	if (data != null && data.length > 0) {
	        		try{
		        		final StringBuilder stringBuilder = new StringBuilder(data.length);
		        	    // Each byte becomes two upper-case hex digits. Formatter prints a negative
		        	    // byte as its unsigned value, so bytes 0x01 and 0xFF give 01FF.
		        	    for(byte byteChar : data) { stringBuilder.append(String.format("%02X", byteChar)); }
		        	    hex = stringBuilder.toString();
	        		}catch(Exception exception){
	        			Log.d("Exception", "cant create hex value for char " + char_uuid + " : " + exception.getStackTrace()[0].toString());
	        		}
	        	}

	        	int short_value = 0;
	        	try{
	        		// getIntValue reads little-endian from offset 0, so bytes 01 02 give 0x0201 =
	        		// 513. With fewer than two bytes it returns null, whose unboxing throws and is
	        		// caught, leaving 0.
	        		short_value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,0);
	        	}catch(Exception exception){Log.d("Exception", "cant create short value for char " + char_uuid + " : " + exception.getStackTrace()[0].toString());
	            }
	        	// long falls back to the short value when the value is shorter than four bytes;
	        	// for 01 02 both fields are 513.
	        	int long_value = short_value;
	        	try{
	        		long_value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,0);
	        	}catch(Exception exception){Log.d("Exception", "cant create long value for char " + char_uuid + " : " + exception.getStackTrace()[0].toString());
	            }
	        	
	        	
        		String string_value = characteristic.getStringValue(0);
        		// Characters outside printable ASCII and the range 0xC0 to 0xFF are removed.
        		// Backslash is then escaped before the quote, so the backslashes added for quotes
        		// aren't doubled and the text fits inside a JSON string.
        		string_value = string_value.replaceAll("[^\\x20-\\x7E\\xC0-\\xFF]", "").replace("\\", "\\\\").replace("\"", "\\\"");
	            
	            // All numbers are sent as JSON strings, and key is service/characteristic in short
	            // form, which getValueForCharacteristic accepts.
	            json = 		"{\"key\":\"" + service_uuid + "/" + char_uuid + "\","+
	            	   		"\"notification\":true,"+
	            			"\"hex\":\"" + hex + "\","+
	            			"\"short\":\"" + short_value + "\","+
	            			"\"long\":\"" + long_value + "\","+
	            			"\"ascii\":\"" + string_value + "\"}";
        	}catch(Exception exception){
	        	Log.d("Exception", exception.getStackTrace()[0].toString());
	        }
        	BLEExtension.context.dispatchStatusEventAsync("gotValueForCharacteristic", 
	        		json);
        }
        
        
    		// Sends the next queued operation, if any, and marks the link as transmitting again.
    		// Checking descriptorWrite first matters: a descriptor entry is built with isWrite
    		// false, so it would otherwise fall through to a characteristic read. An operation the
    		// stack refuses gets no callback, so the next one is sent in its place.
    		private void handleQueue(){

    			if(!charQueue.isEmpty()){
    				mCharacState = STATE_TRANSMITTING;
    				QueuedBluetoothGattCharacteristic queued = charQueue.poll();
    				boolean sent;
    				if(queued.descriptorWrite){
    					Log.d(TAG,"handling descriptor write queue "+queued.bluetoothGattCharacteristic.getUuid().toString());
    					sent = bluetoothGatt.writeDescriptor(queued.descriptor);
    	    		}else if(queued.write){
    					Log.d(TAG,"handling write queue "+queued.bluetoothGattCharacteristic.getUuid().toString());
    					sent = bluetoothGatt.writeCharacteristic(queued.bluetoothGattCharacteristic);
    	    		}else{
    	    			Log.d(TAG,"handling queue "+queued.bluetoothGattCharacteristic.getUuid().toString());
    	    			sent = bluetoothGatt.readCharacteristic(queued.bluetoothGattCharacteristic);	
    	    		}
    				if(!sent){
    					mCharacState = STATE_READY;
    					// The recursion goes on until an entry is sent or the queue is empty, one
    					// frame per refused entry. In the empty case the link is left ready.
    					handleQueue();
    				}
    			}
    		}
        

        // Completion of a direct or queued read. It frees the link, reports the value in the same
        // shape as a notification but without notification:true, then sends the next queued
        // operation.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        	mCharacState = STATE_READY;
        	String json = "{\"error\": {\"desc\":\"unknown error\",\"uuid\":\"???\"}}";
        	try{
        		String service_uuid;
        		try{
	    			
	    			service_uuid = Long.toHexString(characteristic.getService().getUuid().timestamp()).toUpperCase(Locale.US);
	    		}catch(UnsupportedOperationException exception){
	    			service_uuid = characteristic.getService().getUuid().toString();
	    		}
        		String char_uuid;
        		try{
        			char_uuid = Long.toHexString(characteristic.getUuid().timestamp()).toUpperCase(Locale.US);
        		}catch(UnsupportedOperationException exception){
        			char_uuid = characteristic.getUuid().toString();
        		}
        		json = "{\"error\": {\"desc\":\"unknown error\",\"uuid\":\""+char_uuid+"\"}}";
	            // A failed status keeps the error object with the characteristic uuid; the value
	            // fields are built only on success.
	            if (status == BluetoothGatt.GATT_SUCCESS) {
	            	byte[] data = characteristic.getValue();
		        	String hex = "";
		        	if (data != null && data.length > 0) {
		        		try{
			        		final StringBuilder stringBuilder = new StringBuilder(data.length);
			        	    for(byte byteChar : data) { stringBuilder.append(String.format("%02X", byteChar)); }
			        	    hex = stringBuilder.toString();
		        		}catch(Exception exception){
		        			Log.d("Exception", "cant create hex value for char " + char_uuid + " : " + exception.getStackTrace()[0].toString());
		        		}
		        	}

		        	int short_value = 0;
		        	try{
		        		short_value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,0);
		        	}catch(Exception exception){Log.d("Exception", "cant create short value for char " + char_uuid + " : " + exception.getStackTrace()[0].toString());
		            }
		        	int long_value = short_value;
		        	try{
		        		long_value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,0);
		        	}catch(Exception exception){Log.d("Exception", "cant create long value for char " + char_uuid + " : " + exception.getStackTrace()[0].toString());
		            }
		        	
		        	
	        		String string_value = characteristic.getStringValue(0);
		        	string_value = string_value.replaceAll("[^\\x20-\\x7E\\xC0-\\xFF]", "").replace("\\", "\\\\").replace("\"", "\\\"");
		            
		            json = 		"{\"key\":\"" + service_uuid + "/" + char_uuid + "\","+
		            			"\"hex\":\"" + hex + "\","+
		            			"\"short\":\"" + short_value + "\","+
		            			"\"long\":\"" + long_value + "\","+
		            			"\"ascii\":\"" + string_value + "\"}";
	            } else {
	                Log.d(TAG, "onCharacteristicRead received: " + status);
	            }
        	}catch(Exception exception){
	        	Log.d("Exception", exception.getStackTrace()[0].toString());
	        }
        	BLEExtension.context.dispatchStatusEventAsync("gotValueForCharacteristic", 
	        		json);
        	// Runs after the dispatch whatever happened above, so a failed or throwing read
        	// doesn't leave queued operations stuck.
        	handleQueue();
        }

        // Reports {"status": true,"uuid":...} on success, or the numeric status on failure, then
        // moves the queue on the same way a read does.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        	mCharacState = STATE_READY;
        	String json = "{\"error\": {\"desc\":\"unknown error\",\"uuid\":\"???\"}}";
        	try{
        		
        		String char_uuid;
        		try{
        			char_uuid = Long.toHexString(characteristic.getUuid().timestamp()).toUpperCase(Locale.US);
        		}catch(UnsupportedOperationException exception){
        			char_uuid = characteristic.getUuid().toString();
        		}
	            if (status == BluetoothGatt.GATT_SUCCESS) {
	            	json = "{\"status\": true,\"uuid\":\""+char_uuid+"\"}";
	            } else {
	            	json = "{\"error\": {\"desc\":\""+status+"\",\"uuid\":\""+char_uuid+"\"}}";
	            	Log.d(TAG, "onCharacteristicRead received: " + status);
	            }
        	}catch (Exception exception){Log.d("Exception", exception.getStackTrace()[0].toString());
            }
        	BLEExtension.context.dispatchStatusEventAsync("wroteValueForCharacteristic", 
            		json);
        	handleQueue();
        }
        
    };
	
	/**
	 * Descriptor that setCharacteristicNotificationForCharacteristic writes and
	 * getCharacteristicNotificationForCharacteristic reads to tell whether notifications are on.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Static, so it reaches only static fields and BLEExtension.context. It turns each adapter
	 * state change into a discoveryDidRefresh JSON carrying a state name, a state number and
	 * messages in two languages. Locale.FRANCE only affects the %d numbers, which are small
	 * integers.
	 */
	private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();

	        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
	        	// A missing extra yields BluetoothAdapter.ERROR, which falls to the default case
	        	// and keeps the unknown-state JSON with state_number 0.
	        	final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
	        			BluetoothAdapter.ERROR);
	        	String json = String.format(Locale.FRANCE, 
	        			"{\"isBLECapable\":%s,\"state\":\"%s\",\"state_number\":%d,\"message_en\":\"%s\",\"message_fr\":\"%s\"}",
	        			"false",
	        			"CBCentralManagerStateUnknown",
	        			0,
	        			"State unknown, update imminent",
	        			"Statut inconnu, mise à jour imminente");
	        	switch (state) {
	        	case BluetoothAdapter.STATE_OFF:
	        		json = String.format(Locale.FRANCE, 
	        			"{\"isBLECapable\":%s,\"state\":\"%s\",\"state_number\":%d,\"message_en\":\"%s\",\"message_fr\":\"%s\"}",
	        			"false",
	        			"CBCentralManagerStatePoweredOff",
	        			4,
	        			"Bluetooth is currently powered off",
	        			"Veuillez activer le Bluetooth");
	        		break;
	        	case BluetoothAdapter.STATE_TURNING_OFF:
	        		json = String.format(Locale.FRANCE, 
		        			"{\"isBLECapable\":%s,\"state\":\"%s\",\"state_number\":%d,\"message_en\":\"%s\",\"message_fr\":\"%s\"}",
		        			"false",
		        			"CBCentralManagerStateTurningOff",
		        			6,
		        			"Bluetooth is currently turning off, update imminent",
		        			"Bluetooth en cours de désactivation,  mise à jour imminente");
	        		break;
	        	case BluetoothAdapter.STATE_ON:
	        		json = String.format(Locale.FRANCE, 
		        			"{\"isBLECapable\":%s,\"state\":\"%s\",\"state_number\":%d,\"message_en\":\"%s\",\"message_fr\":\"%s\"}",
		        			"true",
		        			"CBCentralManagerStatePoweredOn",
		        			5,
		        			"Bluetooth is currently powered on and available to use",
		        			"Bluetooth actif et prêt à être utilisé");
	        		break;
	        	case BluetoothAdapter.STATE_TURNING_ON:
	        		json = String.format(Locale.FRANCE, 
		        			"{\"isBLECapable\":%s,\"state\":\"%s\",\"state_number\":%d,\"message_en\":\"%s\",\"message_fr\":\"%s\"}",
		        			"false",
		        			"CBCentralManagerStateTurningOn",
		        			7,
		        			"Bluetooth is currently turning on, update imminent",
		        			"Bluetooth en cours d'activation,  mise à jour imminente");
	        		break;
	        	default:
	        		
	        		break;
	        	}
	        	Log.d(TAG,"dispatch discoveryDidRefresh, " + (bleActivationActivityRunning?"activity running":"activity not running") + ", " + json);
	        	
	        	// A powered-on state that arrives while the activation activity runs is held in
	        	// json_to_dispacth_afterwards instead of sent; only the latest one is kept.
	        	if(state == BluetoothAdapter.STATE_ON && bleActivationActivityRunning){
	        		Log.d(TAG,"dispatch later");
	        		json_to_dispacth_afterwards = json;
	        		
	        	}else{
	        		Log.d(TAG,"dispatch now");
	        		BLEExtension.context.dispatchStatusEventAsync("discoveryDidRefresh", 
		        			json);
	        	}
	        }
	    }
	};
	/**
	 * While true, a powered-on event is deferred rather than sent.
	 */
	public static boolean bleActivationActivityRunning = false;
	private static String json_to_dispacth_afterwards;
	/**
	 * Sends the held powered-on event 3000 ms later through mHandler, so initBLEManager must have
	 * run. Nothing is sent if no state was deferred, and the field is cleared after sending, so
	 * each deferred event goes out once.
	 */
	public void onBLEActivationActivityFinished(){
		Log.d(TAG,"onBLEActivationActivityFinished "+bleActivationActivityRunning);
		bleActivationActivityRunning = false;
		if(json_to_dispacth_afterwards != null){
			Log.d(TAG,"dispatch afterwards");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG,"dispatch afterwards now");
					BLEExtension.context.dispatchStatusEventAsync("discoveryDidRefresh", 
		        			json_to_dispacth_afterwards);
					json_to_dispacth_afterwards = null;
				}
	        }, 3000);
		}
	}
	
	/**
	 * Adds each new device once, since BluetoothDevice equality is by address, and on every
	 * addition sends the full list of names so far as discoveredPeripherals. Repeated
	 * advertisements from a known device send nothing.
	 */
	public final BluetoothAdapter.LeScanCallback mLeScanCallback = 
			new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			Log.d("mLeScanCallback", "onLeScan");
			Log.d("mLeScanCallback", device.getAddress() + " - " + device.getName());

			
			if(!found_devices.contains(device)){
				found_devices.add(device);
				String json = "{\"peripherals\":[ ";
				for(int i=0;i<found_devices.size();i++){
					if(i>0){
						json = json + ",";
					}
					json = json + JSONObject.quote(String.valueOf(found_devices.get(i).getName()));
				}
				json = json + "]}";
				BLEExtension.context.dispatchStatusEventAsync("discoveredPeripherals", 
	        			json);
			}
			
        }
    };
    /**
     * Keeps only devices whose address matches a saved address, ignoring case, and adds each one
     * once. It sends no event itself; the delayed task in retrieveSavedDevices reports what it
     * collected.
     */
    public final BluetoothAdapter.LeScanCallback retrieveDeviceCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			Log.d("retrieveDeviceCallback", "onLeScan");
			Log.d("retrieveDeviceCallback", device.getAddress() + " - " + device.getName());
			
			if(!retrieved_devices.contains(device)){
				String[] saved_devices = BLEExtension.getSavedDevices();
				
				for(int i=0;i<saved_devices.length;i++){
					if(device.getAddress().compareToIgnoreCase(saved_devices[i]) == 0){
						retrieved_devices.add(device);
						
						return;
					}
				}
			}
			
			
        }
    };
	
    
    /**
     * One deferred operation for handleQueue; descriptorWrite and write are never both true.
     */
    private class QueuedBluetoothGattCharacteristic{
        
        private BluetoothGattCharacteristic bluetoothGattCharacteristic;
        private Boolean write;
        private Boolean descriptorWrite;
        private BluetoothGattDescriptor descriptor;

        /**
         * A descriptor makes the entry a descriptor write, otherwise isWrite chooses: (c, true,
         * null) is a write, (c, false, null) a read, and (c, false, d) a descriptor write.
         */
        public QueuedBluetoothGattCharacteristic(BluetoothGattCharacteristic characteristic, Boolean isWrite, BluetoothGattDescriptor gattDescriptor) {
            this.bluetoothGattCharacteristic = characteristic;
            this.write = (isWrite && (gattDescriptor == null));
            this.descriptorWrite = (gattDescriptor != null);
            this.descriptor = gattDescriptor;
        }
    }
	
    /**
     * Closes the connection, unregisters mReceiver and clears the static context references. The
     * receiver is only unregistered while applicationActivity is set, and initBLEManager can set
     * everything up again because bluetoothManager is null afterwards.
     */
    @Override
    public void dispose() {
    	Log.d(TAG,"Disposing Extension Context");
    	bluetoothManager = null;
    	bluetoothAdapter = null;
    	bleActivationIntent = null;
    	if(bluetoothGatt != null){
	    	bluetoothGatt.close();
	    	bluetoothGatt = null;
    	}
    	if(BLEExtension.applicationActivity != null){
    		BLEExtension.applicationActivity.unregisterReceiver(mReceiver);
    		BLEExtension.applicationActivity = null;
    		BLEExtension.applicationContext = null;

    	}
    	BLEExtension.context = null;
    }
    
    /**
     * Registers the names the runtime can call, each with its own function instance. Some names
     * share a class: startScanningForService uses StartScanningFunction like startScanning, and
     * cancelConnectLastDevice uses DisconnectDeviceFunction, which matches how disconnectDevice
     * cancels a pending connection.
     */
    @Override
    public Map<String, FREFunction> getFunctions() {
        // Create return map, which will be passed to the runtime
    	Log.d(TAG,"Registering Extension Functions");
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        
        functionMap.put("IsBLESupported", new IsSupportedFunction());
        functionMap.put("init", new InitFunction());
        functionMap.put("startScanning", new StartScanningFunction());
        functionMap.put("startScanningForService", new StartScanningFunction());
        functionMap.put("stopScanning", new StopScanningFunction());
        functionMap.put("getFoundPeripheralsList", new GetFoundPeripheralsListFunction());
        functionMap.put("connectDevice", new ConnectDeviceFunction());
        functionMap.put("connectDeviceUsingAddress", new ConnectDeviceUsingAddressFunction());
        functionMap.put("reconnectLastDevice", new ReconnectLastDeviceFunction());
        functionMap.put("cancelConnectLastDevice", new DisconnectDeviceFunction());
        functionMap.put("disconnectDevice", new DisconnectDeviceFunction());
        functionMap.put("discoverServices", new DiscoverServicesFunction());
        functionMap.put("saveConnectedDevice", new SaveConnectedDeviceFunction());
        functionMap.put("retrieveSavedDevices", new RetrieveSavedDevicesFunction());
        functionMap.put("discoverCharacteristicsForService", new DiscoverCharsForServiceFunction());
        functionMap.put("readValueForCharacteristic", new ReadValueForCharFunction());
        functionMap.put("getValueForCharacteristic", new GetValueForCharFunction());
        functionMap.put("writeValueForCharacteristic", new WriteValueForCharFunction());
        functionMap.put("getRetrievedPeripheralsList", new GetRetrievedPeriphListFunction());
        functionMap.put("getRetrievedConnectedPeripheralsList", new GetRetrievedConnectedPeriphListFunction());
        functionMap.put("emptySavedDevices", new EmptySavedDevicesFunction());
        functionMap.put("retrieveConnectedDevices", new RetrieveConnectedDevicesFunction());
        functionMap.put("readConnectedDeviceSignalStrength", new ReadSignalStrengthFunction());
        functionMap.put("setCharacteristicNotification", new SetCharacteristicNotificationFunction());
        functionMap.put("getCharacteristicNotificationStatus", new GetCharacteristicNotificationStatusFunction());
        functionMap.put("launchBTActivationActivity", new LaunchBTActivationActivityFunction());
        
       
        
        // Return the constructed map
        return functionMap;
    }
}
