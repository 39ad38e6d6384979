package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.allatix.ane.BLE.BLEExtension;

/**
 * Returns the connected device, if any, as an Array of one "name;address" string, or an empty
 * Array; connectDevice(0) then reconnects it.
 */
public class GetRetrievedConnectedPeriphListFunction implements FREFunction {

	private static String TAG = "[BLE] GetRetrievedConnectedPeriphListFunction -";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext,
	 * com.adobe.fre.FREObject[])
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "called");

		// This is the same "name;address" Array as the scan list. With nothing connected the list
		// is empty, so the result is an empty Array, not null.
		return GetFoundPeripheralsListFunction.toArray(BLEExtension.context.getRetrievedConnectedDevices(), TAG);
	}

}
