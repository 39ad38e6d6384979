/*
 * Asks the shared extension context whether an image picker is available and returns the answer to
 * the caller as a runtime Boolean.
 */
package com.allatix.android.Utils.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.android.Utils.UtilsExtension;

public class IsImagePickerAvailableFunction implements FREFunction {
	  private static String TAG = "[Utils] IsImagePickerAvailableFunction -";

	  @Override
	  public FREObject call(FREContext context, FREObject[] args) {
	    Log.d(TAG, "entering call()");
	    // Returned as null when the Boolean can't be created on the current thread; other
	    // exceptions are not caught here.
	    FREObject result = null;
	    try {
	      Boolean isAvailable = UtilsExtension.context.isImagePickerAvailable();
	      result = FREObject.newObject(isAvailable);
	      Log.d(TAG, "exiting call()");
	    } catch (FREWrongThreadException e) {
	      Log.e(TAG, e.getMessage());
	      Log.e(TAG, "exiting call()");
	    }
	    return result;
	  }
}
