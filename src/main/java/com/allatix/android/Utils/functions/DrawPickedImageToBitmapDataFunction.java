/*
 * Hands the caller's bitmap data to the shared extension context, which draws the picked image
 * into it, and returns that call's Boolean result wrapped for the runtime.
 */
package com.allatix.android.Utils.functions;

import android.util.Log;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.android.Utils.UtilsExtension;

public class DrawPickedImageToBitmapDataFunction implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] argv) {

		FREBitmapData aneBitmapData = (FREBitmapData) argv[0];
		FREObject result = null;
		
		Boolean retour = UtilsExtension.context.drawPickedImageToBitmapData(aneBitmapData);
		
		Log.d("DrawPickedImageToBitmapDataFunction", "went to end");
		
		try {
			// If the wrapper can't be created on the current thread, the error is logged and null
			// is returned instead of the Boolean.
			result = FREObject.newObject(retour);
		} catch (FREWrongThreadException e) {
			Log.e("DrawPickedImageToBitmapDataFunction", e.getMessage());
			result = null;
		}

		return result;

	}

}
