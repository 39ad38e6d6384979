/*
 * Calls BLEExtension.context.reconnectLastDevice and returns its Boolean result to ActionScript;
 * args is not read.
 */
package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.ane.BLE.BLEExtension;

public class ReconnectLastDeviceFunction implements FREFunction {

	private static String TAG = "[BLE] ConnectDeviceFunction -";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext,
	 * com.adobe.fre.FREObject[])
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "called");

		// Left null when a wrong-thread or illegal-state exception is caught and logged. No
		// argument is converted, so no type-mismatch handling is needed.
		FREObject retour = null;
		try {
			Boolean result = BLEExtension.context.reconnectLastDevice();
			retour = FREObject.newObject(result.booleanValue());
		} catch (FREWrongThreadException e) {
			Log.w(TAG, e.getLocalizedMessage());
		} catch (IllegalStateException e) {
			Log.w(TAG, e.getLocalizedMessage());
		}
		return retour;
	}

}
