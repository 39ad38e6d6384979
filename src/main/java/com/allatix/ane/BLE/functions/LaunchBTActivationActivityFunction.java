/*
 * Calls BLEExtension.launchBTActivationActivity for ActionScript and returns null, discarding the
 * Boolean that InitFunction checks.
 */
package com.allatix.ane.BLE.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.allatix.ane.BLE.BLEExtension;

public class LaunchBTActivationActivityFunction implements FREFunction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext,
	 * com.adobe.fre.FREObject[])
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// There is no logging or exception handling here; anything thrown propagates to the
		// runtime.
		BLEExtension.launchBTActivationActivity();		
		return null;
	}
}
