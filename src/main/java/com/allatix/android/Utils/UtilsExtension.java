package com.allatix.android.Utils;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class UtilsExtension implements FREExtension {
	private static String TAG = "[Utils]";
	/**
	 * Static so that the extension functions and the picker activity can reach the live
	 * context; null before createContext and after dispose.
	 */
	public static UtilsExtensionContext context;
	
	@Override
	public FREContext createContext(String extId) {
		Log.d(TAG, "Extension.createContext extId: " + extId);
		// the context is the interface between your actionscript code and your java code.
		context = new UtilsExtensionContext();
		return context;
	}
	
	@Override
	public void dispose() {
		Log.d(TAG, "Extension.dispose");
	    // Clears the static reference so later callers see no context.
	    context = null;
	}
	
	@Override
	public void initialize() {
		Log.d(TAG, "Extension.initialize");
	}
}
