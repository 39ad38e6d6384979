package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.allatix.ane.BLE.BLEExtension;

/**
 * Starts the search for saved devices and returns null; the result arrives as a
 * "retrievedPeripherals" event.
 */
public class RetrieveSavedDevicesFunction implements FREFunction {

	private static String TAG = "[BLE] RetrieveSavedDevicesFunction -";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext,
	 * com.adobe.fre.FREObject[])
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "called");
		// This returns at once. With no saved devices, the empty retrievedPeripherals event is
		// sent straight away.
		BLEExtension.context.retrieveSavedDevices();

		// The return is null, not a Boolean, because the answer comes only as the event.
		return null;
	}
}
