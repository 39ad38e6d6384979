/*
 * Hands the first argument, read as a string, to BLEExtension.context.getCharacteristicsForService
 * and returns the int it produces as an ActionScript int. On success the function returns from
 * inside the try. The code after the catch blocks runs after one of four exceptions has been
 * logged, and it returns null.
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

public class DiscoverCharsForServiceFunction implements FREFunction {

	private static String TAG = "[BLE] DiscoverCharsForServiceFunction -";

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
			// The int is passed through unchanged; its meaning is set by
			// getCharacteristicsForService.
			int retourInt = BLEExtension.context.getCharacteristicsForService(args[0].getAsString());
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
		// Reachable only after a caught exception, because the success path has already returned.
		Log.w(TAG,"Exception occured !");
		return retour;
	}

}
