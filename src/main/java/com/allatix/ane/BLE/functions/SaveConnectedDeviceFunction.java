package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.ane.BLE.BLEExtension;

/**
 * Adds the connected device's address to the saved devices. It returns false with no connected
 * device, or null if building the result fails on the wrong thread.
 */
public class SaveConnectedDeviceFunction implements FREFunction {

	private static String TAG = "[BLE] SaveConnectedDeviceFunction -";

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
			Boolean result = BLEExtension.context.saveConnectedDevice();
			// Building the result must happen on the runtime's calling thread.
			retour = FREObject.newObject(result.booleanValue());
		} catch (FREWrongThreadException e) {
			// This is only logged. The caller gets null rather than false, so null means the
			// answer was lost, not that nothing was connected.
			Log.w(TAG, e.getLocalizedMessage());
		}
		return retour;
	}

}
