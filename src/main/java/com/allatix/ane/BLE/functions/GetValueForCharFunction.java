/*
 * Fetches a characteristic's bytes from BLEExtension.context.getValueForCharacteristic, keyed by
 * the first argument as a string, and copies them into a new ActionScript ByteArray. The ByteArray
 * is resized, acquired to expose its native buffer, filled and released before it is returned. A
 * null value, or any caught exception, yields null.
 */
package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREReadOnlyException;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.ane.BLE.BLEExtension;

import java.nio.ByteBuffer;

public class GetValueForCharFunction implements FREFunction {

	private static String TAG = "[BLE] GetValueForCharFunction -";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext,
	 * com.adobe.fre.FREObject[])
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "called");

		try {
			byte[] result = BLEExtension.context.getValueForCharacteristic(args[0].getAsString());
			// When there is no value, null is returned rather than an empty ByteArray.
			if (result == null) {
				return null;
			}

			ByteBuffer buffer = ByteBuffer.wrap(result, 0, result.length);

			FREByteArray byteArray = FREByteArray.newByteArray();
			// The length is set before acquiring so the native buffer is large enough: for a
			// 4-byte value, getBytes exposes exactly 4 bytes.
			byteArray.setProperty("length", FREObject.newObject(result.length));
			// getBytes is usable only between acquire and release.
			byteArray.acquire();

			ByteBuffer bytes = byteArray.getBytes();
			bytes.position(0);
			// Copies everything in buffer, from position 0 to its limit.
			bytes.put(buffer);

			byteArray.release();

			return byteArray;
		} catch (FREWrongThreadException e) {
			Log.w(TAG, "FREWrongThreadException : " + e.toString());
		} catch (IllegalStateException e) {
			Log.w(TAG, "IllegalStateException : " + e.toString());
		} catch (FRETypeMismatchException e) {
			Log.w(TAG, "FRETypeMismatchException : " + e.toString());
		} catch (FREInvalidObjectException e) {
			Log.w(TAG, "FREInvalidObjectException : " + e.toString());
		} catch (FREASErrorException e) {
			Log.w(TAG, "FREASErrorException : " + e.toString());
		} catch (FRENoSuchNameException e) {
			Log.w(TAG, "FRENoSuchNameException : " + e.toString());
		} catch (FREReadOnlyException e) {
			Log.w(TAG, "FREReadOnlyException : " + e.toString());
		}
		// Reached only through a caught exception.
		Log.w(TAG, "Exception occured !");
		return null;
	}
}
