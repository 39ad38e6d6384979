package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.allatix.ane.BLE.BLEExtension;

/**
 * Returns the saved devices that the last retrieveSavedDevices scan found as an Array of
 * "name;address" strings, in the order connectDevice indexes them.
 */
public class GetRetrievedPeriphListFunction implements FREFunction {

	private static String TAG = "[BLE] GetRetrievedPeriphListFunction -";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext,
	 * com.adobe.fre.FREObject[])
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "called");

		// This reads what the last retrieveSavedDevices search kept, so call it after the
		// retrievedPeripherals event.
		return GetFoundPeripheralsListFunction.toArray(BLEExtension.context.getRetrievedDevices(), TAG);
	}

}
