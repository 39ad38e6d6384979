/*
 * Returns the int from BLEExtension.context.readConnectedDeviceStrength to ActionScript; args is
 * not read.
 */
package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.ane.BLE.BLEExtension;

public class ReadSignalStrengthFunction implements FREFunction {

	private static String TAG = "[BLE] ReadSignalStrengthFunction -";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext,
	 * com.adobe.fre.FREObject[])
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "called");

		// Stays null if wrapping the int throws FREWrongThreadException, which is logged.
		FREObject retour = null;
		try {
			// Passed through unchanged; its meaning is defined by readConnectedDeviceStrength.
			int retourInt = BLEExtension.context.readConnectedDeviceStrength();
			retour = FREObject.newObject(retourInt);
		} catch (FREWrongThreadException e) {
			Log.w(TAG, e.getLocalizedMessage());
		}
		return retour;
	}

}
