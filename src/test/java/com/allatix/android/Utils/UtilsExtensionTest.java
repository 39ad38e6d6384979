package com.allatix.android.Utils;

import static org.junit.Assert.assertTrue;

import com.allatix.test.AirRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsExtensionTest {
	private AirRuntime air;

	@Before
	public void setUp() throws Exception {
		air = new AirRuntime("com.allatix.android.Utils.UtilsExtension");
	}

	@Test
	public void isUtilsSupported() throws Exception {
		assertTrue(air.call("isUtilsSupported").getAsBool());
	}
}
