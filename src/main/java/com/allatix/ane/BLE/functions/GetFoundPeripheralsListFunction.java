package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.ane.BLE.BLEExtension;

/**
 * Returns the devices found by the last scan as an Array of "name;address" strings, in the order
 * connectDevice indexes them.
 */
public class GetFoundPeripheralsListFunction implements FREFunction {

	private static String TAG = "[BLE] GetFoundPeripheralsListFunction -";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext,
	 * com.adobe.fre.FREObject[])
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "called");

		// The tag is passed on so that toArray's warnings name the calling function.
		return toArray(BLEExtension.context.getFoundDevices(), TAG);
	}

	/**
	 * Builds the ActionScript Array of a device list; any caught failure returns null.
	 */
	static FREObject toArray(String[] devices, String tag) {
		// This stays null unless every element was set, so a partly filled Array is never
		// returned.
		FREObject retour = null;
		try {
			// The Array's length is the device count, so an empty list gives an empty Array rather
			// than null.
			FREArray array = FREArray.newArray(devices.length);
			for (int i = 0; i < devices.length; i++) {
				// Index i here is the index that connectDevice takes.
				array.setObjectAt(i, FREObject.newObject(devices[i]));
			}
			retour = array;
		} catch (FREWrongThreadException e) {
			Log.w(tag, e.getLocalizedMessage());
		} catch (IllegalStateException e) {
			Log.w(tag, e.getLocalizedMessage());
		} catch (FREASErrorException e) {
			Log.w(tag, e.getLocalizedMessage());
		} catch (FRENoSuchNameException e) {
			Log.w(tag, e.getLocalizedMessage());
		} catch (FREInvalidObjectException e) {
			Log.w(tag, e.getLocalizedMessage());
		} catch (FRETypeMismatchException e) {
			Log.w(tag, e.getLocalizedMessage());
		}
		return retour;
	}
}
