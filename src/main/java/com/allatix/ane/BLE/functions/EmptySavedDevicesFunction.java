/*
 * Clears saved devices through the static BLEExtension.removeSavedDevices and returns nothing to
 * ActionScript.
 */
package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.allatix.ane.BLE.BLEExtension;

public class EmptySavedDevicesFunction implements FREFunction {

	private static String TAG = "[BLE] EmptySavedDevicesFunction -";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext,
	 * com.adobe.fre.FREObject[])
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "called");
        // This static call does not go through BLEExtension.context. Arguments are ignored, and
        // nothing thrown here is caught.
        BLEExtension.removeSavedDevices();
				
		return null;
	}
}
