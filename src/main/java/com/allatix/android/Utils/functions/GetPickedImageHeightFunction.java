/*
 * Returns the picked image's height, read from the shared extension context, as a runtime object;
 * any exception is logged and leaves the result null.
 */
package com.allatix.android.Utils.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.allatix.android.Utils.UtilsExtension;

public class GetPickedImageHeightFunction implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] argv) {

		FREObject result = null;

		try {
			result = FREObject.newObject(UtilsExtension.context
					.getPickedImageHeight());
		} catch (Exception e) {
			Log.e("GetPickedImageHeightFunction", e.getMessage());
			result = null;
		}

		return result;

	}

}
