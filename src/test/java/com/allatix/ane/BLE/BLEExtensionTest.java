package com.allatix.ane.BLE;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.allatix.test.AirRuntime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BLEExtensionTest {
	private AirRuntime air;
	private BluetoothAdapter adapter;

	@Before
	public void setUp() throws Exception {
		air = new AirRuntime("com.allatix.ane.BLE.BLEExtension");
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@After
	public void tearDown() {
		air.context.dispose();
	}

	private void setBleFeature(boolean present) {
		shadowOf(air.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, present);
	}

	@Test
	public void isBLESupportedFollowsTheDeviceFeature() throws Exception {
		setBleFeature(false);
		assertFalse(air.call("IsBLESupported").getAsBool());
		setBleFeature(true);
		assertTrue(air.call("IsBLESupported").getAsBool());
	}
}
