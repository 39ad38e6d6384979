/*
 * Drives the image and mail functions of the Utils extension through an AirRuntime harness under
 * Robolectric, checking the intents, services, events and return values each function produces.
 * Each test calls a function by name with air.call, plays the part of the gallery or the chooser
 * through shadow activities, and then reads what the extension sent back from air.events. A pick
 * needs three steps in order. First photo puts the image in MediaStore. Then displayImagePicker
 * creates the picker activity. Last, galleryAnswers delivers the URI to that activity.
 */
package com.allatix.android.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.adobe.fre.FREBitmapData;
import com.allatix.test.AirRuntime;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsExtensionTest {
	private AirRuntime air;

	@Before
	public void setUp() throws Exception {
		// A fresh runtime per test, so events and picked-image state from one test do not carry
		// into the next.
		air = new AirRuntime("com.allatix.android.Utils.UtilsExtension");
	}

	/** A photo in the gallery: a JPEG of one colour, with the EXIF orientation given. */
	private Uri photo(int width, int height, int color, int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = File.createTempFile("photo", ".jpg", air.activity.getCacheDir());
		try (OutputStream out = new FileOutputStream(file)) {
			// Quality 100 keeps the JPEG error small; the byte test below still allows a delta of
			// 2.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// The EXIF tag is written into the temp file before the file is copied into the gallery
		// entry, so the entry carries the orientation the extension must turn upright.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		// Inserting into the external images table gives a content URI the extension opens through
		// the resolver, as it would a real gallery item.
		Uri uri = air.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out = air.activity.getContentResolver().openOutputStream(uri)) {
			Files.copy(file.toPath(), out);
		}
		return uri;
	}

	/** Opens the picker as ActionScript does, with the size asked. */
	private Activity displayImagePicker(int maxSize) throws Exception {
		air.call("displayImagePicker", maxSize);
		// The function does not pick directly; it starts UtilsImagePickerActivity from the app's
		// activity, which this assertion confirms.
		Intent picker = shadowOf(air.activity).getNextStartedActivity();
		assertEquals(UtilsImagePickerActivity.class.getName(), picker.getComponent().getClassName());
		// setup() runs onCreate, where the picker hands itself to the extension context; only
		// after that does it hold the ACTION_PICK request that galleryAnswers reads.
		return Robolectric.buildActivity(UtilsImagePickerActivity.class, picker).setup().get();
	}

	/** The gallery answers the pick with the photo's URI. */
	private void galleryAnswers(Activity picker, int resultCode, Uri uri) {
		// The request the picker started for a result; answering it runs the picker's
		// onActivityResult, which forwards to the extension.
		Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		// For a cancel the URI is null, so the result intent carries no data.
		shadowOf(picker).receiveResult(request, resultCode, new Intent().setData(uri));
	}

	private void pick(int maxSize, Uri photo) throws Exception {
		galleryAnswers(displayImagePicker(maxSize), Activity.RESULT_OK, photo);
	}

	private int[] pickedSize() throws Exception {
		// Width first, then height; before any successful pick both read -1.
		return new int[] {air.call("getPickedImageWidth").getAsInt(), air.call("getPickedImageHeight").getAsInt()};
	}

	@Test
	public void isUtilsSupported() throws Exception {
		assertTrue(air.call("isUtilsSupported").getAsBool());
	}

	@Test
	public void getDeviceNameJoinsMakerAndModel() throws Exception {
		// The name is the manufacturer and the model joined by one space, giving the string
		// asserted below.
		ShadowBuild.setManufacturer("Allatix");
		ShadowBuild.setModel("Pad 2");
		assertEquals("Allatix Pad 2", air.call("getDeviceName").getAsString());
	}

	@Test
	public void showMailComposerOpensAChooserWithTheMailAndItsAttachment() throws Exception {
		// The attachment is copied to external storage, so storage must read as mounted for the
		// copy to happen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File report = new File(air.activity.getFilesDir(), "report.txt");
		Files.write(report.toPath(), "42 km".getBytes());
		// Arguments are subject, body, a boolean flag, To and Cc lists split on semicolons, Bcc,
		// attachment path and chooser title; the call returns true here.
		assertTrue(air.call("showMailComposer", "Run", "<b>Done</b>", true, "a@allatix.fr;b@allatix.fr", "c@allatix.fr", "",
				report.getPath(), "Send the run").getAsBool());

		Intent chooser = shadowOf(air.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send the run", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Run", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("<b>Done</b>", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertArrayEquals(new String[] {"a@allatix.fr", "b@allatix.fr"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] {"c@allatix.fr"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertFalse(mail.hasExtra(Intent.EXTRA_BCC));
		// The mail points at a copy in a Download folder, not at the file in the app's files
		// directory.
		File copy = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("Download", copy.getParentFile().getName());
		assertEquals("42 km", new String(Files.readAllBytes(copy.toPath())));

		// Empty address fields add no extra, a missing attachment file adds no stream, and an
		// empty title falls back to the default title asserted below.
		air.call("showMailComposer", "Run", "", false, "", "", "d@allatix.fr", "/no/such/file", "");
		chooser = shadowOf(air.activity).getNextStartedActivity();
		assertEquals("Envoyer un email", chooser.getStringExtra(Intent.EXTRA_TITLE));
		mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"d@allatix.fr"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
		assertFalse(mail.hasExtra(Intent.EXTRA_EMAIL));
		assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void isImagePickerAvailableWhenAnAppPicksImages() throws Exception {
		// With no activity resolving ACTION_PICK on the images URI, the picker is reported
		// unavailable.
		assertFalse(air.call("isImagePickerAvailable").getAsBool());
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "Gallery";
		shadowOf(air.activity.getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
		assertTrue(air.call("isImagePickerAvailable").getAsBool());
	}

	@Test
	public void displayImagePickerReportsThePickedImageAndCloses() throws Exception {
		Uri photo = photo(40, 20, 0xFF336699, ExifInterface.ORIENTATION_NORMAL);
		Activity picker = displayImagePicker(0);
		// Opening the picker also starts DisplayImageService; the test builds it by hand to see it
		// enter the foreground with notification id 1, on a channel that exists and with a small
		// icon.
		Intent started = shadowOf(air.activity).getNextStartedService();
		assertEquals(DisplayImageService.class.getName(), started.getComponent().getClassName());
		ServiceController<DisplayImageService> service = Robolectric.buildService(DisplayImageService.class, started).create().startCommand(0, 1);
		assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
		Notification note = shadowOf(service.get()).getLastForegroundNotification();
		assertNotNull(air.activity.getSystemService(NotificationManager.class).getNotificationChannel(note.getChannelId()));
		assertNotNull(note.getSmallIcon());

		galleryAnswers(picker, Activity.RESULT_OK, photo);
		// Exactly one event; its JSON gives the URI path as fileManagerString and a local file for
		// the processed image as selectedImagePath.
		assertEquals(1, air.events.size());
		assertTrue(air.events.get(0).startsWith("imagePickerDidFinish {"));
		JSONObject finish = new JSONObject(air.events.get(0).substring("imagePickerDidFinish ".length()));
		assertEquals(photo.getPath(), finish.getString("fileManagerString"));
		assertTrue(new File(finish.getString("selectedImagePath")).isFile());
		assertTrue(picker.isFinishing());
		// On finishing, the extension stops the service and finishes the picker; destroying the
		// service then ends its foreground state.
		assertEquals(started.getComponent(), shadowOf(air.activity).getNextStoppedService().getComponent());
		service.destroy();
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		// With maxSize 0 the 40x20 photo keeps its size.
		assertArrayEquals(new int[] {40, 20}, pickedSize());
	}

	@Test
	public void aCancelledPickIsReported() throws Exception {
		Activity picker = displayImagePicker(0);
		galleryAnswers(picker, Activity.RESULT_CANCELED, null);
		// The cancel event has an empty payload, hence the trailing space after the event name.
		assertEquals(Arrays.asList("imagePickerDidCancel "), air.events);
		assertTrue(picker.isFinishing());
		assertEquals(DisplayImageService.class.getName(),
				shadowOf(air.activity).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void pickedImageSizeIsDownscaledAndTurnedUpright() throws Exception {
		// Both sides read -1 until a pick has succeeded.
		assertArrayEquals(new int[] {-1, -1}, pickedSize());
		pick(100, photo(400, 200, 0xFF336699, ExifInterface.ORIENTATION_NORMAL));
		// maxSize 100 scales the longer side to 100, so 400x200 becomes 100x50 and keeps its 2:1
		// ratio.
		assertArrayEquals(new int[] {100, 50}, pickedSize());
		pick(0, photo(40, 20, 0xFF336699, ExifInterface.ORIENTATION_ROTATE_90));
		// ORIENTATION_ROTATE_90 swaps the sides, so 40x20 is reported as 20x40.
		assertArrayEquals(new int[] {20, 40}, pickedSize());
		// Over 4 MB of pixels, the decode itself halves each side until it fits.
		pick(0, photo(2100, 1000, 0xFF336699, ExifInterface.ORIENTATION_NORMAL));
		// At four bytes per pixel, 2100x1000 is 8,400,000 bytes. Halving both sides gives
		// 1050x500, which is 2,100,000 bytes. maxSize 0 adds no further scaling.
		assertArrayEquals(new int[] {1050, 500}, pickedSize());
	}

	@Test
	public void drawPickedImageToBitmapDataCopiesThePixelsInItsByteOrder() throws Exception {
		FREBitmapData bitmapData = new FREBitmapData(2, 1);
		// Before any pick there is nothing to draw, so the call returns false.
		assertFalse(air.call("drawPickedImageToBitmapData", bitmapData).getAsBool());
		pick(0, photo(2, 1, 0xFF40C040, ExifInterface.ORIENTATION_NORMAL));
		assertTrue(air.call("drawPickedImageToBitmapData", bitmapData).getAsBool());
		bitmapData.acquire();
		byte[] bits = new byte[8];
		bitmapData.getBits().get(bits);
		bitmapData.release();
		// B, G, R, A for each pixel.
		for (int i = 0; i < bits.length; i++) {
			// 0xFF40C040 read as A, R, G, B becomes bytes 40, C0, 40, FF in memory. i % 4 picks
			// the expected byte for each position, and the delta of 2 absorbs JPEG rounding.
			assertEquals("byte " + i, new int[] {0x40, 0xC0, 0x40, 0xFF}[i % 4], bits[i] & 0xFF, 2);
		}
	}

	@Test
	public void picksThatCannotBeProcessedAreReportedAsErrors() throws Exception {
		// A URI on the picasa provider path yields two error events in order, one naming that
		// source and one saying the image could not be processed, and the picked size stays unset.
		pick(0, Uri.parse("content://com.android.gallery3d.provider/picasa/item/1"));
		assertEquals(Arrays.asList("imagePickerError PICASSA NOT SUPPORTED", "imagePickerError COULD NOT PROCESS IMAGE"), air.events);
		assertArrayEquals(new int[] {-1, -1}, pickedSize());
	}
}
