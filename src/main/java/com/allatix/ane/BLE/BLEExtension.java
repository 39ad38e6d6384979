package com.allatix.ane.BLE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class BLEExtension implements FREExtension {

    /**
     * Shared preferences file holding saved device addresses.
     */
    public static final String PREFS_NAME = "MyBLEPrefsFile";
    /**
     * Addresses are stored as one string joined by this separator, e.g. "A;;B".
     */
    public final static String DEVICES_SEPARATOR = ";;";
    private static SharedPreferences mySettings;

	private static String TAG = "[BLE]";

	public static BLEExtensionContext context;                      // context of this extension

	// applicationContext can be used to access android application globals
	public static Context applicationContext;   
	public static Activity applicationActivity; 

	/**
	 * Called when the extension is being initialized.
	 */
	@Override
	public void initialize() {
		Log.d(TAG, "Extension.initialize");
	}

	/**
	 * Called by the AIR runtime to get a FREContext instance. extId is the identifier of
	 * the FREContext that must be created.
	 */
	@Override
	public FREContext createContext(String extId) {
		Log.d(TAG, "Extension.createContext extId: " + extId);
		context = new BLEExtensionContext();            // create new Context
		return context;
	}

	/**
	 * This method is automatically called just before the AIR runtime dispose of the Extension instance.
	 */
	@Override
	public void dispose() {
		Log.d(TAG, "Extension.dispose");
		context = null;
	}
	
	public static void initApplicationContext() {
		// Requires createContext to have run; a null context throws here.
		applicationActivity = context.getActivity();
		applicationContext = applicationActivity.getApplicationContext();
		mySettings = applicationActivity.getSharedPreferences(PREFS_NAME, 0);
	}
	
	/**
	 * get the saved devices in shared preferences
	 */
	public static String[] getSavedDevices() {
		
		// Settings are loaded lazily on first use.
		if (mySettings == null) initApplicationContext();
		
		String savedDevices = mySettings.getString("savedDevices", "");
		
		// An empty stored string yields an empty array rather than one blank entry.
		if (savedDevices.length()>0) {
			return savedDevices.split(DEVICES_SEPARATOR);
		}
		else return new String[0];
		
	}
	
	public static void addSavedDevice(String device_address) {
		
		if (mySettings == null) initApplicationContext();
		
		String savedDevices = mySettings.getString("savedDevices", "");
		
		// on ajoute le device s'il est n'est pas déjà contenu dans devices
		if (!savedDevices.contains(device_address)) {
		
			// let's append the device address
			if (savedDevices.length()>0) savedDevices += DEVICES_SEPARATOR;
			savedDevices += device_address;
			
			// We need an Editor object to make preference changes.
			SharedPreferences.Editor editor = mySettings.edit();
			editor.putString("savedDevices", savedDevices);
	
			// Commit the edits!
			editor.commit();
		}
	}
	
	public static void removeSavedDevices() {
		if (mySettings == null) initApplicationContext();
		SharedPreferences.Editor editor = mySettings.edit();
	    editor.putString("savedDevices", "");

		// Commit the edits!
		editor.commit();
	}
	
	/**
	 * True only when Bluetooth is already on; false both when the adapter is missing and when
	 * activation was just launched.
	 */
	public static Boolean launchBTActivationActivity() {
		if (context.bluetoothAdapter != null) {
			if (!context.bluetoothAdapter.isEnabled()) {
				Log.d(TAG, "bluetoothAdapter is not enabled -> we launch BtActivation Activity");
				if (applicationActivity == null) initApplicationContext();
				Intent in = new Intent(applicationActivity, BLEActivationHandler.class);
				applicationActivity.startActivity(in);
				// Set after startActivity; BLEActivationHandler clears it through
				// onBLEActivationActivityFinished.
				BLEExtensionContext.bleActivationActivityRunning = true;
			} else return true;
		}
		
		return false;
	}
	
}
