/*
 * Calls BLEExtension.context.disconnectDevice and returns its Boolean result to ActionScript; args
 * is not read.
 */
package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.ane.BLE.BLEExtension;

public class DisconnectDeviceFunction implements FREFunction {

	private static String TAG = "[BLE] DisconnectDeviceFunction -";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext,
	 * com.adobe.fre.FREObject[])
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "called");

		// Stays null if building the FREObject throws FREWrongThreadException; that case is logged
		// and not rethrown.
		FREObject retour = null;
		try {
			Boolean result = BLEExtension.context.disconnectDevice();
			retour = FREObject.newObject(result.booleanValue());
		} catch (FREWrongThreadException e) {
			Log.w(TAG, e.getLocalizedMessage());
		}
		return retour;
	}

}
