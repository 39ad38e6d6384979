/*
 * Exercises the BLE extension's ActionScript functions against Robolectric's shadow Bluetooth
 * stack, covering adapter state, scanning, connecting, GATT operations, saved devices and
 * disposal. Each test drives the extension only through air.call, then checks the return value and
 * the events collected in air.events. The fields build a fixed GATT database of two services. The
 * helpers build state in order: init, then device, then accept, and connected combines them,
 * because a connection needs an initialised extension, a named remote device and a shadow GATT the
 * test accepts by hand. Idling the main looper stands in for time, so delayed reports are checked
 * by advancing it.
 */
package com.allatix.ane.BLE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREObject;
import com.allatix.test.AirRuntime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLEExtensionTest {
	/**
	 * These are prefixes only; each event's JSON goes on past the state, so tests match them with
	 * startsWith.
	 */
	private static final String POWERED_ON = "discoveryDidRefresh {\"isBLECapable\":true,\"state\":\"CBCentralManagerStatePoweredOn\"";
	private static final String POWERED_OFF = "discoveryDidRefresh {\"isBLECapable\":false,\"state\":\"CBCentralManagerStatePoweredOff\"";
	/**
	 * Two test device addresses; device() gives each a name when a test needs it.
	 */
	private static final String POLAR = "00:11:22:33:44:55";
	private static final String TICKR = "66:77:88:99:AA:BB";

	/**
	 * Recreated per test in setUp; its events list collects every event the extension dispatches,
	 * in order.
	 */
	private AirRuntime air;
	private BluetoothAdapter adapter;
	// The device's GATT database: heart rate (180D) with 2A37 (read, notify), 2A38 (read) and
	// 2A39 (write), and battery (180F) with 2A19 (read).
	private final BluetoothGattService heartRate = new BluetoothGattService(uuid("180d"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattService battery = new BluetoothGattService(uuid("180f"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	/**
	 * JUnit builds a new test instance per test, so these services and characteristics start clean
	 * each time.
	 */
	private final BluetoothGattCharacteristic measurement = characteristic(heartRate, "2a37",
			BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
	private final BluetoothGattCharacteristic location = characteristic(heartRate, "2a38", BluetoothGattCharacteristic.PROPERTY_READ);
	private final BluetoothGattCharacteristic control = characteristic(heartRate, "2a39", BluetoothGattCharacteristic.PROPERTY_WRITE);
	private final BluetoothGattCharacteristic level = characteristic(battery, "2a19", BluetoothGattCharacteristic.PROPERTY_READ);

	/**
	 * Expands a 16-bit short UUID into the full 128-bit form on the Bluetooth base UUID; "180d",
	 * for example, gives 0000180d-0000-1000-8000-00805f9b34fb.
	 */
	private static UUID uuid(String shortUuid) {
		return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
	}

	/**
	 * The characteristic joins its service as it is made, so the field initialisers also fill the
	 * services.
	 */
	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String shortUuid, int properties) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(shortUuid), properties, 0);
		service.addCharacteristic(characteristic);
		return characteristic;
	}

	@Before
	public void setUp() throws Exception {
		air = new AirRuntime("com.allatix.ane.BLE.BLEExtension");
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Without this feature flag IsBLESupported reports false.
		shadowOf(air.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// The 2902 descriptor is what the notification tests write to; only the measurement
		// characteristic gets it.
		measurement.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
	}

	@After
	public void tearDown() {
		// Disposing after each test keeps the extension's receivers and static context from
		// reaching the next test.
		air.context.dispose();
	}

	/**
	 * init reports the powered-on state as an event; clearing afterwards lets tests count only
	 * their own events.
	 */
	private void init() throws Exception {
		shadowOf(adapter).setEnabled(true);
		air.call("init");
		air.events.clear();
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// Named so that events and lists show "name;address" entries with this name.
		shadowOf(device).setName(name);
		return device;
	}

	/** The device accepts the newest connection asked of it. */
	private BluetoothGatt accept(BluetoothDevice device) {
		// Each connection the extension asks for adds a GATT to the device's shadow list; the last
		// one is its newest attempt.
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		// The services must be added before discoverServices so the shadow can report them.
		shadowOf(gatt).addDiscoverableService(heartRate);
		shadowOf(gatt).addDiscoverableService(battery);
		// connect() makes the shadow GATT call the extension's callback with the connected state,
		// which the extension reports as a connection.
		gatt.connect();
		return gatt;
	}

	/** Connected to Polar, with its services discovered. */
	private BluetoothGatt connected() throws Exception {
		init();
		air.call("connectDeviceUsingAddress", POLAR);
		BluetoothGatt gatt = accept(device(POLAR, "Polar"));
		// Discovering here lets later GATT operations find their services; the connect and
		// discovery events are then cleared.
		air.call("discoverServices");
		air.events.clear();
		return gatt;
	}

	private void broadcastState(Integer state) {
		Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
		// A null state sends the broadcast without EXTRA_STATE, which the extension reports as the
		// unknown state.
		if (state != null) {
			intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
		}
		air.activity.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast to the extension's receiver before the
		// test checks events.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void scanFinds(BluetoothDevice... devices) {
		// Uses the one LE scan callback the extension registered, so a scan must have been
		// started.
		BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
		for (BluetoothDevice device : devices) {
			// An RSSI of -50 and an empty scan record; the tests depend only on the device itself.
			callback.onLeScan(device, -50, new byte[0]);
		}
	}

	/**
	 * Reads an FREArray of strings, such as the "name;address" device lists, into a Java list.
	 */
	private static List<String> strings(FREObject array) throws Exception {
		List<String> strings = new ArrayList<>();
		for (int i = 0; i < ((FREArray) array).getLength(); i++) {
			strings.add(((FREArray) array).getObjectAt(i).getAsString());
		}
		return strings;
	}

	private static byte[] bytes(FREObject byteArray) throws Exception {
		FREByteArray array = (FREByteArray) byteArray;
		// The bytes can be read only between acquire and release.
		array.acquire();
		byte[] bytes = new byte[(int) array.getLength()];
		array.getBytes().get(bytes);
		array.release();
		return bytes;
	}

	private void assertEvent(String prefix) {
		// The failure message shows the whole event list.
		assertTrue(air.events + " has " + prefix, air.events.stream().anyMatch(e -> e.startsWith(prefix)));
	}

	@Test
	public void isBLESupportedFollowsTheDeviceFeature() throws Exception {
		// setUp turned the feature flag on; turning it off flips the result.
		assertTrue(air.call("IsBLESupported").getAsBool());
		shadowOf(air.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertFalse(air.call("IsBLESupported").getAsBool());
	}

	@Test
	public void initAsTheFirstCallReportsBluetoothOn() throws Exception {
		shadowOf(adapter).setEnabled(true);
		// init returns null, and with the adapter on it sends exactly one event.
		assertNull(air.call("init"));
		assertEquals(1, air.events.size());
		assertEvent(POWERED_ON);
	}

	@Test
	public void initWithBluetoothOffShowsTheActivationScreenAndReportsACancel() throws Exception {
		FREBitmapData background = new FREBitmapData(2, 1);
		background.acquire();
		// Two pixels in memory order: 40 C0 40 FF reads back as 0xFF40C040 and 90 20 90 FF as
		// 0xFF902090, as the image asserts below check.
		background.getBits().put(new byte[] {0x40, (byte) 0xC0, 0x40, (byte) 0xFF, (byte) 0x90, 0x20, (byte) 0x90, (byte) 0xFF});
		background.release();
		// setUp never enables the adapter, so init opens the activation screen with this colour
		// and image instead of reporting a state.
		air.call("init", 0x336699, background);

		Intent started = shadowOf(air.activity).getNextStartedActivity();
		assertEquals(BLEActivationHandler.class.getName(), started.getComponent().getClassName());
		Activity handler = Robolectric.buildActivity(BLEActivationHandler.class, started).setup().get();
		// The colour 0x336699 is shown fully opaque, as 0xFF336699.
		assertEquals(0xFF336699, ((ColorDrawable) handler.getWindow().getDecorView().getBackground()).getColor());
		ViewGroup content = handler.findViewById(android.R.id.content);
		Bitmap shown = ((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(0xFF40C040, shown.getPixel(0, 0));
		assertEquals(0xFF902090, shown.getPixel(1, 0));
		Intent request = shadowOf(handler).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// Nothing is reported while the enable request is pending.
		assertTrue(air.events.isEmpty());

		// Refusing the request reports powered off and closes the screen.
		shadowOf(handler).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEvent(POWERED_OFF);
		assertTrue(handler.isFinishing());
	}

	@Test
	public void bluetoothTurnedOnWhileTheActivationScreenIsUpIsReportedAfterIt() throws Exception {
		air.call("IsBLESupported");
		assertNull(air.call("launchBTActivationActivity"));
		Activity handler = Robolectric.buildActivity(BLEActivationHandler.class,
				shadowOf(air.activity).getNextStartedActivity()).setup().get();
		// The adapter turning on while the screen is up sends no event at that moment.
		broadcastState(BluetoothAdapter.STATE_ON);
		shadowOf(handler).receiveResult(shadowOf(handler).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// Right after RESULT_OK nothing has been reported; the single powered-on event comes only
		// once the looper has run for 3 seconds.
		assertTrue(air.events.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, air.events.size());
		assertEvent(POWERED_ON);
	}

	@Test
	public void adapterStateBroadcastsAreReported() throws Exception {
		init();
		// Three broadcasts give three events in order; the turning-on state and the missing state
		// each also carry a state_number.
		broadcastState(BluetoothAdapter.STATE_OFF);
		broadcastState(BluetoothAdapter.STATE_TURNING_ON);
		broadcastState(null);
		assertEquals(3, air.events.size());
		assertTrue(air.events.get(0).startsWith(POWERED_OFF));
		assertTrue(air.events.get(1).contains("\"CBCentralManagerStateTurningOn\",\"state_number\":7"));
		assertTrue(air.events.get(2).contains("\"CBCentralManagerStateUnknown\",\"state_number\":0"));
	}

	@Test
	public void scanningReportsAndListsTheDevicesFound() throws Exception {
		init();
		BluetoothDevice polar = device(POLAR, "Polar");
		BluetoothDevice tickr = device(TICKR, "Tickr");
		air.call("startScanning");
		scanFinds(polar, tickr, polar);
		// Each new device re-sends the full list of names, and the second sighting of the first
		// device sends nothing.
		assertEquals(Arrays.asList("discoveredPeripherals {\"peripherals\":[ \"Polar\"]}",
				"discoveredPeripherals {\"peripherals\":[ \"Polar\",\"Tickr\"]}"), air.events);
		// A device seen twice is listed once, and the list keeps the order of first sighting.
		assertEquals(Arrays.asList("Polar;" + POLAR, "Tickr;" + TICKR), strings(air.call("getFoundPeripheralsList")));
		air.call("stopScanning");
		// stopScanning unregisters the scan callback.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		// A new scan, here filtered by the heart rate service UUID, starts from an empty list, so
		// only the device it finds is listed.
		air.call("startScanningForService", uuid("180d").toString());
		scanFinds(tickr);
		assertEquals(Arrays.asList("Tickr;" + TICKR), strings(air.call("getFoundPeripheralsList")));
	}

	@Test
	public void connectsByListIndexAndByAddress() throws Exception {
		init();
		air.call("startScanning");
		scanFinds(device(POLAR, "Polar"), device(TICKR, "Tickr"));
		strings(air.call("getFoundPeripheralsList"));
		// Index 1 is the second found device; the call returns true once the attempt is made,
		// before the device accepts.
		assertTrue(air.call("connectDevice", 1).getAsBool());
		accept(device(TICKR, "Tickr"));
		assertTrue(air.call("connectDeviceUsingAddress", POLAR).getAsBool());
		accept(device(POLAR, "Polar"));
		// Events 0 and 1 are the two discoveredPeripherals events from the scan, so the connection
		// events start at index 2.
		assertEquals(Arrays.asList("connectedPeripheral Tickr;" + TICKR, "connectedPeripheral Polar;" + POLAR),
				air.events.subList(2, 4));
	}

	@Test
	public void disconnectAndReconnectTheLastDevice() throws Exception {
		BluetoothGatt gatt = connected();
		// As on a phone, close() drops the callbacks before the disconnect is reported.
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
		// The disconnect is still reported although the callbacks were dropped, so the report does
		// not wait for the callback.
		assertTrue(air.call("disconnectDevice").getAsBool());
		// With nothing connected, retrieveConnectedDevices returns true but sends no event.
		assertTrue(air.call("retrieveConnectedDevices").getAsBool());
		assertEquals(Arrays.asList("disconnectedPeripheral Polar;" + POLAR), air.events);
		// A second disconnect finds no device and returns false.
		assertFalse(air.call("disconnectDevice").getAsBool());

		assertTrue(air.call("reconnectLastDevice").getAsBool());
		List<BluetoothGatt> gatts = shadowOf(device(POLAR, "Polar")).getBluetoothGatts();
		// Cancelling closes the newest GATT, the one the reconnect opened.
		assertTrue(air.call("cancelConnectLastDevice").getAsBool());
		assertTrue(shadowOf(gatts.get(gatts.size() - 1)).isClosed());

		air.events.clear();
		assertTrue(air.call("reconnectLastDevice").getAsBool());
		// Accepting the GATT from a second reconnect produces a plain connected event.
		accept(device(POLAR, "Polar"));
		assertEquals(Arrays.asList("connectedPeripheral Polar;" + POLAR), air.events);
	}

	@Test
	public void aDroppedConnectionIsReconnected() throws Exception {
		BluetoothGatt gatt = connected();
		BluetoothDevice polar = device(POLAR, "Polar");
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
		// An unexpected drop is not reported at once.
		assertTrue(air.events.isEmpty());
		// accept takes the newest GATT, the one the extension opened to reconnect after the drop.
		accept(polar);
		// The manager must list the device as connected over GATT; after 5 seconds the extension
		// then reports a reconnection instead of a disconnect.
		shadowOf((BluetoothManager) air.activity.getSystemService(Context.BLUETOOTH_SERVICE))
				.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, polar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(Arrays.asList("reconnectedPeripheral Polar;" + POLAR), air.events);
	}

	@Test
	public void aDropThatDoesNotReconnectIsReportedAfterFiveSeconds() throws Exception {
		BluetoothGatt gatt = connected();
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
		// The drop is held for exactly 5 seconds: nothing at 4999 ms, and the event at 5000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
		assertTrue(air.events.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(Arrays.asList("disconnectedPeripheral Polar;" + POLAR), air.events);
		// After the reported drop, the signal strength call answers as if no device were
		// connected.
		assertEquals(0, air.call("readConnectedDeviceSignalStrength").getAsInt());
	}

	@Test
	public void discoverServicesReportsThem() throws Exception {
		connected();
		assertTrue(air.call("discoverServices").getAsBool());
		assertEquals(1, air.events.size());
		assertEvent("discoveredServices {\"services\":[ ");
		// Each service appears with its short uppercase UUID and with its full UUID as
		// description.
		assertTrue(air.events.get(0).contains("{\"uuid\":\"180D\",\"description\":\"" + uuid("180d") + "\"}"));
		assertTrue(air.events.get(0).contains("{\"uuid\":\"180F\",\"description\":\"" + uuid("180f") + "\"}"));
	}

	@Test
	public void discoverCharacteristicsForServiceByShortAndFullUuid() throws Exception {
		connected();
		// The short lowercase form and the full uppercase UUID both select a service; each call
		// sends one event listing that service's characteristics with their property names.
		assertEquals(10, air.call("discoverCharacteristicsForService", "180d").getAsInt());
		assertEquals(10, air.call("discoverCharacteristicsForService", uuid("180f").toString().toUpperCase()).getAsInt());
		assertEquals(Arrays.asList("discoveredCharacteristicsForService {\"characteristics\":["
				+ "{\"uuid\":\"2A37\",\"properties\":[\"READ\",\"NOTIFY\"]}, {\"uuid\":\"2A38\",\"properties\":[\"READ\"]}, "
				+ "{\"uuid\":\"2A39\",\"properties\":[\"WRITE\"]}]}",
				"discoveredCharacteristicsForService {\"characteristics\":[{\"uuid\":\"2A19\",\"properties\":[\"READ\"]}]}"),
				air.events);
	}

	@Test
	public void readValueReportsTheValue() throws Exception {
		connected();
		// Bytes 48 69 22 give hex "486922". short and long read the first bytes little-endian, so
		// 0x6948 gives 26952, and ascii escapes the quote. For 01 00 00 00 both fields read 1, and
		// the test expects empty ascii.
		measurement.setValue("Hi\"".getBytes());
		level.setValue(new byte[] {1, 0, 0, 0});
		assertEquals(10, air.call("readValueForCharacteristic", "2a37").getAsInt());
		assertEquals(10, air.call("readValueForCharacteristic", uuid("2a19").toString()).getAsInt());
		assertEquals(Arrays.asList(
				"gotValueForCharacteristic {\"key\":\"180D/2A37\",\"hex\":\"486922\",\"short\":\"26952\",\"long\":\"26952\",\"ascii\":\"Hi\\\"\"}",
				"gotValueForCharacteristic {\"key\":\"180F/2A19\",\"hex\":\"01000000\",\"short\":\"1\",\"long\":\"1\",\"ascii\":\"\"}"),
				air.events);
	}

	@Test
	public void operationsWaitForTheOneInFlight() throws Exception {
		BluetoothGatt gatt = connected();
		// The shadow lets notification be enabled only on characteristics allowed here.
		shadowOf(gatt).allowCharacteristicNotification(measurement);
		measurement.setValue(new byte[] {1});
		location.setValue(new byte[] {2});
		// A slow device: each answer arrives only when the test hands it on.
		BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
		// Answers wait in this queue instead of reaching the extension, so the test decides when
		// each operation completes.
		Queue<Runnable> answers = new ArrayDeque<>();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
				answers.add(() -> app.onCharacteristicRead(g, c, value, status));
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				answers.add(() -> app.onCharacteristicWrite(g, c, status));
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				answers.add(() -> app.onDescriptorWrite(g, d, status));
			}
		});
		// A one-byte value; its content does not matter here.
		FREByteArray value = FREByteArray.newByteArray();
		value.setProperty("length", FREObject.newObject(1));
		assertEquals(10, air.call("readValueForCharacteristic", "2a37").getAsInt());
		assertEquals(10, air.call("writeValueForCharacteristic", "2a39", value).getAsInt());
		assertEquals(10, air.call("setCharacteristicNotification", "2a37", true).getAsInt());
		// 2A39 cannot be read: the device refuses it when its turn comes, and the queue goes on.
		assertEquals(10, air.call("readValueForCharacteristic", "2a39").getAsInt());
		assertEquals(10, air.call("readValueForCharacteristic", "2a38").getAsInt());
		while (!answers.isEmpty()) {
			// At most one answer is ever pending, so the extension starts the next operation only
			// after the previous one has been answered.
			assertEquals(1, answers.size());
			answers.poll().run();
		}
		// Five calls give four events: the refused read of 2A39 sends none, and the rest arrive in
		// call order.
		assertEquals(4, air.events.size());
		assertTrue(air.events.get(0).startsWith("gotValueForCharacteristic {\"key\":\"180D/2A37\""));
		assertEquals("wroteValueForCharacteristic {\"status\": true,\"uuid\":\"2A39\"}", air.events.get(1));
		assertEquals("updateNotificationStateForCharacteristic {\"status\": true,\"uuid\":\"2A37\"}", air.events.get(2));
		assertTrue(air.events.get(3).startsWith("gotValueForCharacteristic {\"key\":\"180D/2A38\""));
	}

	@Test
	public void anOperationTheDeviceRefusesFreesTheLink() throws Exception {
		BluetoothGatt gatt = connected();
		level.setValue(new byte[] {80});
		// A read of the write-only 2A39 gets its code at once; it is not queued.
		assertEquals(7, air.call("readValueForCharacteristic", "2a39").getAsInt());
		// Forces the shadow to reject the write, which also returns its code at once.
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
		FREByteArray value = FREByteArray.newByteArray();
		value.setProperty("length", FREObject.newObject(1));
		assertEquals(7, air.call("writeValueForCharacteristic", "2a39", value).getAsInt());
		// After two refusals the link is free, so this read goes through and sends the only event.
		assertEquals(10, air.call("readValueForCharacteristic", "2a19").getAsInt());
		assertEquals(1, air.events.size());
		assertEvent("gotValueForCharacteristic {\"key\":\"180F/2A19\"");
	}

	@Test
	public void getValueForCharacteristicReturnsTheBytesOfTheKey() throws Exception {
		connected();
		measurement.setValue(new byte[] {1, 2, 3});
		level.setValue(new byte[] {80});
		control.setValue(new byte[] {9});
		// The call returns the characteristic's current local value without reading it; the key is
		// service/characteristic, in short or full form.
		assertArrayEquals(new byte[] {1, 2, 3}, bytes(air.call("getValueForCharacteristic", "180D/2A37")));
		assertArrayEquals(new byte[] {80}, bytes(air.call("getValueForCharacteristic", uuid("180f") + "/" + uuid("2a19"))));
		// A characteristic under the wrong service gives null.
		assertNull(air.call("getValueForCharacteristic", "180D/2A19"));
	}

	@Test
	public void writeValueSendsTheBytes() throws Exception {
		BluetoothGatt gatt = connected();
		FREByteArray value = FREByteArray.newByteArray();
		value.setProperty("length", FREObject.newObject(2));
		value.acquire();
		value.getBytes().put(new byte[] {5, 6});
		value.release();
		// The uppercase short UUID works too; the bytes reach the GATT and one write event
		// follows.
		assertEquals(10, air.call("writeValueForCharacteristic", "2A39", value).getAsInt());
		assertArrayEquals(new byte[] {5, 6}, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals(Arrays.asList("wroteValueForCharacteristic {\"status\": true,\"uuid\":\"2A39\"}"), air.events);
	}

	@Test
	public void notificationsTurnOnAndOff() throws Exception {
		BluetoothGatt gatt = connected();
		shadowOf(gatt).allowCharacteristicNotification(measurement);
		assertEquals(10, air.call("setCharacteristicNotification", "2a37", true).getAsInt());
		assertTrue(air.call("getCharacteristicNotificationStatus", "2a37").getAsBool());
		// Enabling writes ENABLE_NOTIFICATION_VALUE to the 2902 descriptor; disabling, below,
		// writes DISABLE_NOTIFICATION_VALUE.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

		measurement.setValue(new byte[] {0x41, 0x42});
		// A change callback reports the value with "notification":true. Bytes 41 42 give 0x4241,
		// which is 16961, and ascii "AB".
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
		assertEquals(Arrays.asList("updateNotificationStateForCharacteristic {\"status\": true,\"uuid\":\"2A37\"}",
				"gotValueForCharacteristic {\"key\":\"180D/2A37\",\"notification\":true,\"hex\":\"4142\",\"short\":\"16961\",\"long\":\"16961\",\"ascii\":\"AB\"}"),
				air.events);

		assertEquals(10, air.call("setCharacteristicNotification", "2a37", false).getAsInt());
		assertFalse(air.call("getCharacteristicNotificationStatus", "2a37").getAsBool());
		assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void signalStrengthIsReported() throws Exception {
		BluetoothGatt gatt = connected();
		shadowOf(gatt).setRssi(-61);
		// The RSSI arrives as a separate event, not as the return value.
		assertEquals(10, air.call("readConnectedDeviceSignalStrength").getAsInt());
		assertEquals(Arrays.asList("readSignalStrength -61"), air.events);
	}

	@Test
	public void savedDevicesAreSavedRetrievedByAScanListedAndEmptied() throws Exception {
		connected();
		// Starting from an empty saved list means only the two devices saved below count.
		air.call("emptySavedDevices");
		assertTrue(air.call("saveConnectedDevice").getAsBool());
		air.call("connectDeviceUsingAddress", TICKR);
		accept(device(TICKR, "Tickr"));
		assertTrue(air.call("saveConnectedDevice").getAsBool());
		air.events.clear();

		// The call returns null and starts a scan, and sightings send no event at once.
		assertNull(air.call("retrieveSavedDevices"));
		scanFinds(device("00:00:00:00:00:01", "Other"), device(TICKR, "Tickr"), device(POLAR, "Polar"));
		assertTrue(air.events.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// After 1500 ms of looper time one event lists the saved devices found, in scan order
		// rather than save order; the unsaved device is left out.
		assertEquals(Arrays.asList("retrievedPeripherals {\"peripherals\":[ \"Tickr\",\"Polar\"]}"), air.events);
		assertEquals(Arrays.asList("Tickr;" + TICKR, "Polar;" + POLAR), strings(air.call("getRetrievedPeripheralsList")));

		air.events.clear();
		air.call("emptySavedDevices");
		// With nothing saved, the empty result is reported at once, with no scan wait.
		air.call("retrieveSavedDevices");
		assertEquals(Arrays.asList("retrievedPeripherals {\"peripherals\":[]}"), air.events);
	}

	@Test
	public void retrieveConnectedDevicesReportsTheConnectedOne() throws Exception {
		connected();
		assertTrue(air.call("retrieveConnectedDevices").getAsBool());
		assertEquals(Arrays.asList("retrievedConnectedPeripherals {\"peripherals\":[ \"Polar\"]}"), air.events);
		assertEquals(Arrays.asList("Polar;" + POLAR), strings(air.call("getRetrievedConnectedPeripheralsList")));
	}

	@Test
	public void disposeStopsTheStateReports() throws Exception {
		init();
		air.context.dispose();
		broadcastState(BluetoothAdapter.STATE_OFF);
		// After dispose the state broadcast sends no event, and the static context is null.
		assertTrue(air.events.isEmpty());
		assertNull(BLEExtension.context);
	}

	@Test
	public void withNoDeviceConnectedEachCallSaysSo() throws Exception {
		init();
		// With no connected device, each GATT call returns 0 or false, getValueForCharacteristic
		// returns null, and no event is sent.
		assertEquals(0, air.call("readValueForCharacteristic", "2a37").getAsInt());
		assertEquals(0, air.call("writeValueForCharacteristic", "2a39", FREByteArray.newByteArray()).getAsInt());
		assertEquals(0, air.call("setCharacteristicNotification", "2a37", true).getAsInt());
		assertEquals(0, air.call("discoverCharacteristicsForService", "180d").getAsInt());
		assertEquals(0, air.call("readConnectedDeviceSignalStrength").getAsInt());
		assertFalse(air.call("getCharacteristicNotificationStatus", "2a37").getAsBool());
		assertFalse(air.call("discoverServices").getAsBool());
		assertFalse(air.call("disconnectDevice").getAsBool());
		assertFalse(air.call("saveConnectedDevice").getAsBool());
		assertFalse(air.call("reconnectLastDevice").getAsBool());
		assertNull(air.call("getValueForCharacteristic", "180D/2A37"));
		// retrieveConnectedDevices still returns true, with an empty list.
		assertTrue(air.call("retrieveConnectedDevices").getAsBool());
		assertTrue(strings(air.call("getRetrievedConnectedPeripheralsList")).isEmpty());
		assertTrue(air.events.isEmpty());
	}

	@Test
	public void whatTheDeviceLacksIsAnsweredWithItsStatus() throws Exception {
		connected();
		// Each lack gets its own code: an unknown characteristic, an unknown service, a write to a
		// characteristic without the write property, a notify on one without the notify property,
		// and a notify request the shadow does not allow.
		assertEquals(3, air.call("readValueForCharacteristic", "ffff").getAsInt());
		assertEquals(2, air.call("discoverCharacteristicsForService", "1234").getAsInt());
		assertEquals(4, air.call("writeValueForCharacteristic", "2a38", FREByteArray.newByteArray()).getAsInt());
		assertEquals(6, air.call("setCharacteristicNotification", "2a38", true).getAsInt());
		assertEquals(7, air.call("setCharacteristicNotification", "2a37", true).getAsInt());
		assertFalse(air.call("getCharacteristicNotificationStatus", "2a38").getAsBool());
		// A key with no characteristic part, or with an unknown service, gives null.
		assertNull(air.call("getValueForCharacteristic", "180D"));
		assertNull(air.call("getValueForCharacteristic", "1234/2A37"));
		strings(air.call("getFoundPeripheralsList"));
		// No scan has run, so index 5 falls outside the empty found list; a malformed address is
		// also turned down.
		assertFalse(air.call("connectDevice", 5).getAsBool());
		assertFalse(air.call("connectDeviceUsingAddress", "not an address").getAsBool());
		assertTrue(air.events.isEmpty());
	}
}
