/*
 * Forwards a maximum size, taken from the first argument, to the shared extension context's image
 * picker and then returns null.
 */
package com.allatix.android.Utils.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.allatix.android.Utils.UtilsExtension;

public class DisplayImagePickerFunction implements FREFunction {
	private static String TAG = "[Utils] DisplayImagePickerFunction -";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "entering call()");

		// Stays 0 when the first argument is missing or can't be read as an int; the error is only
		// logged and the picker still opens.
		int max_size = 0;
		try {
			max_size = args[0].getAsInt();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		UtilsExtension.context.displayImagePicker(max_size);

		Log.d(TAG, "done call()");
		return null;
	}
}
