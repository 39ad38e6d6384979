/*
 * Asks BLEExtension.context.getCharacteristicNotificationForCharacteristic about the
 * characteristic named by the first argument, read as a string, and wraps the answer in an
 * FREObject for ActionScript.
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

public class GetCharacteristicNotificationStatusFunction implements FREFunction {

	private static String TAG = "[BLE] GetCharacteristicNotificationStatusFunction -";

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		Log.d(TAG, "called");

		// Remains null when a caught exception occurs. Only the wrong-thread case is written
		// through Log; the other three print a stack trace.
		FREObject retour = null;
		try {
			retour = FREObject.newObject(BLEExtension.context.getCharacteristicNotificationForCharacteristic(freObjects[0].getAsString()));
		} catch (FREWrongThreadException e) {
			Log.w(TAG, e.getLocalizedMessage());
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		}
		return retour;
	}
}
