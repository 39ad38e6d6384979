/*
 * Reports the extension as supported by returning a runtime true without checking anything, or
 * null if that value can't be created on the current thread.
 */
package com.allatix.android.Utils.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class IsSupportedFunction implements FREFunction {

	private static String TAG = "[Utils] IsSupported -";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "true");

		FREObject result = null;
		try {
			result = FREObject.newObject(true);
		} catch (FREWrongThreadException e) {
			Log.d(TAG, e.getLocalizedMessage());
		}

		return result;
	}

}
