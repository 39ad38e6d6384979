/*
 * Ends the Bluetooth LE scan by handing the adapter the shared scan callback, and always returns
 * null.
 */
package com.allatix.ane.BLE.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.allatix.ane.BLE.BLEExtension;

public class StopScanningFunction implements FREFunction {
    private static String TAG = "[BLE] StopScanningFunction -";
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        Log.d(TAG, "called");
        if(BLEExtension.context.bluetoothManager != null) {
            // stopLeScan matches the scan by its callback, so this must be the object passed to
            // startLeScan.
            BLEExtension.context.bluetoothAdapter.stopLeScan(BLEExtension.context.mLeScanCallback);
        }
        return null;
    }
}
