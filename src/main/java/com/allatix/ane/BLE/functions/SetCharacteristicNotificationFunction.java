/*
 * Passes the first argument as a string and the second as a Boolean to
 * BLEExtension.context.setCharacteristicNotificationForCharacteristic, then returns the int result
 * to ActionScript.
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

public class SetCharacteristicNotificationFunction implements FREFunction {

	private static String TAG = "[BLE] SetCharacteristicNotificationFunction -";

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
			// Both arguments are converted before the call, so a type mismatch in either one skips
			// the call and leaves the result null.
			int retourInt = BLEExtension.context.setCharacteristicNotificationForCharacteristic(args[0].getAsString(), args[1].getAsBool());
			retour = FREObject.newObject(retourInt);
		} catch (FREWrongThreadException e) {
			Log.w(TAG, e.getLocalizedMessage());
		} catch (IllegalStateException e) {
			Log.w(TAG, e.getLocalizedMessage());
		} catch (FREInvalidObjectException e) {
			Log.w(TAG, e.getLocalizedMessage());
		} catch (FRETypeMismatchException e) {
			Log.w(TAG, e.getLocalizedMessage());
		}
		// Null here means one of the four caught exceptions was logged.
		return retour;
	}

}
