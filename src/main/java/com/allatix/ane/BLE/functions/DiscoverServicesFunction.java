/*
 * Triggers BLEExtension.context.discoverServices and reports its Boolean result to ActionScript;
 * args is not read.
 */
package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.ane.BLE.BLEExtension;

public class DiscoverServicesFunction implements FREFunction {

	private static String TAG = "[BLE] DiscoverServicesFunction -";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext,
	 * com.adobe.fre.FREObject[])
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "called");

		// A FREWrongThreadException while wrapping the result is logged and leaves this null.
		FREObject retour = null;
		try {
			Boolean result = BLEExtension.context.discoverServices();
			retour = FREObject.newObject(result.booleanValue());
		} catch (FREWrongThreadException e) {
			Log.w(TAG, e.getLocalizedMessage());
		}
		return retour;
	}

}
