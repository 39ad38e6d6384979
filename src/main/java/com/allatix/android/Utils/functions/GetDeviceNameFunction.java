/*
 * Returns the device's manufacturer and model as one runtime string, or null if that string can't
 * be created on the current thread.
 */
package com.allatix.android.Utils.functions;

import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class GetDeviceNameFunction  implements FREFunction {

	private static String TAG = "[Utils] GetDeviceNameFunction -";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "called");

		FREObject result = null;
		try {
			// The two values are joined by a single space, so manufacturer "Acme" and model "X1"
			// give "Acme X1".
			String phoneModel = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL; 
			result = FREObject.newObject(phoneModel);
		} catch (FREWrongThreadException e) {
			Log.d(TAG, e.getLocalizedMessage());
		}
		
		return result;

	}
}
