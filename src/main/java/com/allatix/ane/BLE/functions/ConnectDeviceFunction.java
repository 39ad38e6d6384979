/*
 * Bridges an ActionScript call to BLEExtension.context.connectDevice, passing the first argument
 * read as an int, and hands the Boolean outcome back as an ActionScript Boolean. Wrong-thread,
 * illegal-state, type-mismatch and invalid-object exceptions are logged as warnings, and the call
 * then returns null instead.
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

public class ConnectDeviceFunction implements FREFunction {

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

		FREObject retour = null;
		try {
			// args[0] must hold a number; any other type makes getAsInt throw
			// FRETypeMismatchException, so connectDevice is never called and the result is null.
			Boolean result = BLEExtension.context.connectDevice(args[0]
					.getAsInt());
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
		return retour;
	}

}
