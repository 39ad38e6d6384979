/*
 * Starts a Bluetooth LE scan through the shared extension context, clearing its record of found
 * devices first. Results go to the context's shared scan callback, the same object the stop
 * function later hands back to end the scan.
 */
package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.ane.BLE.BLEExtension;

import java.util.UUID;

public class StartScanningFunction implements FREFunction {
    private static String TAG = "[BLE] StartScanningFunction -";

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        Log.d(TAG, "called");
        // With no Bluetooth manager on the shared context nothing is reset or started, and the
        // call just returns null.
        if(BLEExtension.context.bluetoothManager != null) {
            BLEExtension.context.resetFoundDevices();
            // Only the first argument is read; any further arguments are ignored. One that cannot be
            // read as a UUID starts no scan.
            if(freObjects.length > 0) {
                UUID[] serviceUuids = new UUID[1];
                try {
                    // With one service UUID as the filter, the adapter reports only devices
                    // advertising that service.
                    serviceUuids[0] = UUID.fromString(freObjects[0].getAsString());
                    BLEExtension.context.bluetoothAdapter.startLeScan(serviceUuids, BLEExtension.context.mLeScanCallback);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (FRETypeMismatchException e) {
                    e.printStackTrace();
                } catch (FREInvalidObjectException e) {
                    e.printStackTrace();
                } catch (FREWrongThreadException e) {
                    e.printStackTrace();
                }
            }
            else {
                // With no arguments every nearby LE device is reported. The adapter's boolean
                // result is only logged, so ActionScript gets no sign of whether the scan began.
                Boolean started = BLEExtension.context.bluetoothAdapter.startLeScan(BLEExtension.context.mLeScanCallback);
                Log.d(TAG, "calling startLeScan = "+(started?"OK":"KO"));
            }
        }
        return null;
    }
}
