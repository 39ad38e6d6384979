/*
 * Sends the first argument, read as a string, to BLEExtension.context.readValueForCharacteristic
 * and returns the resulting int to ActionScript. On success the function returns inside the try.
 * Any of the four caught exceptions is logged, and the function falls through to return null.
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

public class ReadValueForCharFunction implements FREFunction {

	private static String TAG = "[BLE] ReadValueForCharFunction -";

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
			// A non-string argument fails in getAsString before the read call is made.
			int retourInt = BLEExtension.context.readValueForCharacteristic(args[0].getAsString());
			retour = FREObject.newObject(retourInt);
			return retour;
		} catch (FREWrongThreadException e) {
			Log.w(TAG, e.getLocalizedMessage());
		} catch (IllegalStateException e) {
			Log.w(TAG, e.getLocalizedMessage());
		} catch (FRETypeMismatchException e) {
			Log.w(TAG, e.getLocalizedMessage());
		} catch (FREInvalidObjectException e) {
			Log.w(TAG, e.getLocalizedMessage());
		}
		// Reached only after a caught exception.
		Log.w(TAG,"Exception occured !");
		return retour;
	}

}
