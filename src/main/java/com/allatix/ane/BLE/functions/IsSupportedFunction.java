/*
 * Tells ActionScript whether Bluetooth LE is usable. The answer is true only when the package
 * manager lists FEATURE_BLUETOOTH_LE and BLEExtension.context.bluetoothAdapter is non-null after
 * initBLEManager has run. Otherwise it is false, and it is null if wrapping the answer throws
 * FREWrongThreadException.
 */
package com.allatix.ane.BLE.functions;

import android.content.pm.PackageManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.ane.BLE.BLEExtension;

public class IsSupportedFunction implements FREFunction {

	private static String TAG = "[BLE] IsSupported -";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext,
	 * com.adobe.fre.FREObject[])
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject retour = null;

		try {
			// The application context is created lazily, so this check works even before any other
			// initialization.
			if (BLEExtension.applicationContext == null) {
				BLEExtension.initApplicationContext();
			}

			PackageManager packageManager = BLEExtension.applicationContext
					.getPackageManager();

			if (!packageManager
					.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Log.d(TAG, "false");
				retour = FREObject.newObject(false);
			} else {
				// Initializes the Bluetooth adapter.
				BLEExtension.context.initBLEManager();
				// A null adapter after initBLEManager counts as unsupported, even when the feature
				// flag is present.
				if (BLEExtension.context.bluetoothAdapter == null) {
					Log.d(TAG, "false");
					retour = FREObject.newObject(false);
				}
				else {			
					Log.d(TAG, "true");
					retour = FREObject.newObject(true);
				}
			}
		} catch (FREWrongThreadException e) {
			Log.w(TAG, e.getLocalizedMessage());
		}
		// Null only when FREObject creation threw FREWrongThreadException.
		return retour;
	}

}
