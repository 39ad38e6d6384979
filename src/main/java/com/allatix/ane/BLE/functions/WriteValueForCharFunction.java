/*
 * Writes bytes from an ActionScript ByteArray to a characteristic named by a string, delegating to
 * the shared extension context. The characteristic identifier comes first and the ByteArray
 * second, and the context's int result is returned to ActionScript.
 */
package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.ane.BLE.BLEExtension;

import java.nio.ByteBuffer;

public class WriteValueForCharFunction implements FREFunction {
    private static String TAG = "[BLE] WriteValueForCharFunction -";

    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        Log.d(TAG, "called");
        try {
            FREByteArray ba = (FREByteArray) freObjects[1];
            // The ByteArray must be acquired before its buffer and length can be read. Copying the
            // bytes into a Java array lets it be released before the Bluetooth write runs.
            ba.acquire();
            ByteBuffer bb = ba.getBytes();
            byte data[] = new byte[(int) ba.getLength()];
            bb.get(data);
            ba.release();
            int retour = BLEExtension.context.writeValueForCharacteristic(freObjects[0].getAsString(), data);
            return FREObject.newObject(retour);
        } catch (FREWrongThreadException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } catch (FREInvalidObjectException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } catch (FRETypeMismatchException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
        // Any caught FRE or state error is logged as a warning, and null goes back instead of a
        // result code.
        return null;
    }
}
