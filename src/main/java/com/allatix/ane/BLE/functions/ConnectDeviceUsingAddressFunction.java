/*
 * Passes the first ActionScript argument, read as a string, to
 * BLEExtension.context.connectDeviceUsingAddress and returns its Boolean result as an ActionScript
 * Boolean. Wrong-thread, illegal-state, type-mismatch and invalid-object exceptions are logged and
 * turn the result into null.
 */
package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.ane.BLE.BLEExtension;

public class ConnectDeviceUsingAddressFunction implements FREFunction {

	private static String TAG = "[BLE] ConnectDeviceUsingAddressFunction -";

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
			// A non-string first argument fails in getAsString, so the connect call is never
			// attempted.
			Boolean result = BLEExtension.context.connectDeviceUsingAddress(args[0].getAsString());
			retour = FREObject.newObject(result.booleanValue());
		} catch (FREWrongThreadException e) {
			Log.w(TAG, e.getLocalizedMessage());
		} catch (IllegalStateException e) {
			Log.w(TAG, e.getLocalizedMessage());
		} catch (FRETypeMismatchException e) {
			Log.w(TAG, e.getLocalizedMessage());
		} catch (FREInvalidObjectException e) {
			Log.w(TAG, e.getLocalizedMessage());
		}
		// retour is non-null only when both the connect call and the Boolean conversion finished.
		return retour;
	}

}
