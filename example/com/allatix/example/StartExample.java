// The start: does the AIR runtime's part for both extensions, under Robolectric as the Android
// host. Run it with: mvn -q test -Dtest=StartExample
package com.allatix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		// The phone: Bluetooth LE present and switched on.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Without the LE feature flag, IsBLESupported answers false.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// With the adapter on, init reports the powered-on state instead of opening the activation
		// screen.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		// The runtime: the application's activity, and each status event printed as it comes.
		FREContext.activity = activity;
		// Each status event arrives as a code and a level, and here it is printed as it comes.
		FREContext.statusEvents = (code, level) -> System.out.println("status event " + code + ": " + level);

		// Both contexts share the one activity set above, as they would under one application.
		FREContext ble = createContext("com.allatix.ane.BLE.BLEExtension");
		FREContext utils = createContext("com.allatix.android.Utils.UtilsExtension");
		System.out.println("IsBLESupported: " + call(ble, "IsBLESupported").getAsBool());
		call(ble, "init");
		System.out.println("isUtilsSupported: " + call(utils, "isUtilsSupported").getAsBool());
		System.out.println("getDeviceName: " + call(utils, "getDeviceName").getAsString());
	}

	/** Loads an extension by the class name its descriptor gives, as the runtime does. */
	private static FREContext createContext(String extensionClass) throws Exception {
		// The extension needs a public no-argument constructor, and initialize runs before
		// createContext.
		FREExtension extension = (FREExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
		extension.initialize();
		FREContext context = extension.createContext("");
		// Sorted so the function names print in a stable order.
		System.out.println(extensionClass + " functions: " + new TreeSet<>(context.getFunctions().keySet()));
		return context;
	}

	private static FREObject call(FREContext context, String name, FREObject... args) {
		// A name the context does not register gets null from the map and fails here.
		return context.getFunctions().get(name).call(context, args);
	}
}
