/*
 * Runs BLEExtension.context.retrieveConnectedDevices and returns true to ActionScript once that
 * call comes back. No device data is passed back through this function.
 */
package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.ane.BLE.BLEExtension;

public class RetrieveConnectedDevicesFunction implements FREFunction {

	private static String TAG = "[BLE] RetrieveConnectedDevicesFunction -";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext,
	 * com.adobe.fre.FREObject[])
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "called");

		FREObject retour = null;
		try {			
			BLEExtension.context.retrieveConnectedDevices();
			
			Log.d(TAG, "All done");
			// true only confirms that the call finished without a caught exception; it says
			// nothing about how many devices there are.
			retour = FREObject.newObject(true);
			return retour;
		} catch (IllegalStateException e) {
			Log.w(TAG, e.getLocalizedMessage());
		} catch (FREWrongThreadException e) {
			Log.w(TAG, e.getLocalizedMessage());
		} 
		Log.w(TAG,"Exception occured !");
		// Reached only after an IllegalStateException or FREWrongThreadException, and returns
		// null.
		return retour;
	}

}
