/*
 * Bridges ActionScript calls into Android image picking and registers the extension's functions by
 * name. displayImagePicker records the size limit, starts DisplayImageService and opens
 * UtilsImagePickerActivity. Given that activity, onCreatePickerActivity sends the gallery
 * ACTION_PICK intent, and onPickerActivityResult takes its answer. On success the URI is resolved
 * to a path, then decoded downsampled, scaled and rotated into _pickedImage, and status events
 * report finish, cancel or error. ActionScript can then read the width and height and copy the
 * pixels into a BitmapData; _pickedImage keeps the last image until a later pick replaces it.
 */
package com.allatix.android.Utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.allatix.android.Utils.functions.DisplayImagePickerFunction;
import com.allatix.android.Utils.functions.DrawPickedImageToBitmapDataFunction;
import com.allatix.android.Utils.functions.GetDeviceNameFunction;
import com.allatix.android.Utils.functions.GetPickedImageHeightFunction;
import com.allatix.android.Utils.functions.GetPickedImageWidthFunction;
import com.allatix.android.Utils.functions.IsImagePickerAvailableFunction;
import com.allatix.android.Utils.functions.IsSupportedFunction;
import com.allatix.android.Utils.functions.ShowMailComposerFunction;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UtilsExtensionContext extends FREContext{
	private static String TAG = "[Utils]";
	/**
	 * Byte budget for a decoded bitmap at 4 bytes per pixel, which is about 1,048,576 pixels.
	 */
	private static final int BITMAP_MEMORY_LIMIT = 4194304;
	
	/**
	 * Request code passed to startActivityForResult and checked again in onPickerActivityResult.
	 */
	private static final int SHOW_IMAGE_PICKER = 10;
	private UtilsImagePickerActivity _pickerActivity;
	private String selectedImagePath;
	/**
	 * 0 turns off the size limit; each displayImagePicker call overwrites it.
	 */
	private int _max_size = 0;
	private Bitmap _pickedImage;
	
	public UtilsExtensionContext(){
		Log.d(TAG, "Creating Extension Context");
	}
	
	@Override
	public void dispose() {
		Log.d(TAG, "Disposing Extension Context");
		// Clears the shared static so extension functions no longer reach this disposed context.
		UtilsExtension.context = null;
	}
	
	@Override
	public Map<String, FREFunction> getFunctions() {
		Log.d(TAG, "Registering Extension Functions");
		// Keys are the names the ActionScript side calls; each call of this method builds new
		// function instances.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        functionMap.put("isUtilsSupported", new IsSupportedFunction());
        functionMap.put("getDeviceName", new GetDeviceNameFunction());
        functionMap.put("showMailComposer", new ShowMailComposerFunction());
        functionMap.put("isImagePickerAvailable", new IsImagePickerAvailableFunction());
        functionMap.put("displayImagePicker", new DisplayImagePickerFunction());
        functionMap.put("getPickedImageWidth", new GetPickedImageWidthFunction());
        functionMap.put("getPickedImageHeight", new GetPickedImageHeightFunction());
        functionMap.put("drawPickedImageToBitmapData", new DrawPickedImageToBitmapDataFunction());
		return functionMap;
	}
	
	/**
	 * True when at least one installed activity can answer ACTION_PICK on external images, which
	 * is the same intent that onCreatePickerActivity sends.
	 */
	public Boolean isImagePickerAvailable(){
		
		PackageManager packageManager = getActivity().getPackageManager();
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		Log.d(TAG, "[UtilsExtensionContext] Exiting isActionAvailable");
		if (list.size() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * The service is started before the picker activity, so its foreground notification is up
	 * while the gallery is open.
	 */
	public void displayImagePicker(int max_size){
		
		_max_size = max_size;
		Intent service_intent = new Intent(getActivity().getApplicationContext(), DisplayImageService.class);
		getActivity().startService(service_intent);
		Intent intent = new Intent(getActivity().getApplicationContext(), UtilsImagePickerActivity.class);
		getActivity().startActivity(intent);
	}
	
	public void onCreatePickerActivity(UtilsImagePickerActivity pickerActivity) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		_pickerActivity = pickerActivity;
		_pickerActivity.startActivityForResult(intent, SHOW_IMAGE_PICKER);
	}

	/**
	 * Any other request code or a non-OK result counts as a cancel. Both ways the service is
	 * stopped and the picker activity is finished and dropped, so a later result won't finish it
	 * twice.
	 */
	public void onPickerActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SHOW_IMAGE_PICKER && resultCode == Activity.RESULT_OK) {
			handleResultForAction(data);
		} else {
			dispatchStatusEventAsync("imagePickerDidCancel", "");
		}
		Intent service_intent = new Intent(getActivity().getApplicationContext(), DisplayImageService.class);
		getActivity().stopService(service_intent);
		if(_pickerActivity!=null){
			_pickerActivity.finish();
			_pickerActivity=null;
		}
		
	}
	
	private void handleResultForAction(Intent data) {
		Log.d(TAG, "[UtilsExtensionContext] Entering handleResultForGallery");
		Uri selectedImageUri = data.getData();
		String fileManagerString = selectedImageUri.getPath();
		selectedImagePath = getPath(selectedImageUri);
		
		Log.d(TAG, "[UtilsExtensionContext] fileManager = " + fileManagerString);
		Log.d(TAG, "[UtilsExtensionContext] selectedImagePath = " + selectedImagePath);
		
		if(processPickedImage(selectedImagePath)){
			
			// String.valueOf turns a null into the text "null", and quote escapes the value, so
			// the payload stays valid JSON.
			String json = "{\"fileManagerString\":" + JSONObject.quote(String.valueOf(fileManagerString)) + ",\"selectedImagePath\":" + JSONObject.quote(String.valueOf(selectedImagePath)) + "}";
			dispatchStatusEventAsync("imagePickerDidFinish", json);
		} else {
			dispatchStatusEventAsync("imagePickerError", "COULD NOT PROCESS IMAGE");
		}
	}
	
	/**
	 * Gives the file path from the DATA column, or the URI text for gallery3d provider URIs. With
	 * no cursor it falls back to the URI text unless that is empty. The query runs on the URI as
	 * passed, before the provider name is rewritten.
	 */
	private String getPath(Uri selectedImage) {
		String selectedImagePath = null;
		
		// on recupere toutes les infos de l'image selectionnee
		String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
		
		Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		
		// on redirige vers les images locales si on a selectionne une image picasso
		if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
			selectedImage=Uri.parse(selectedImage.toString().replace("com.android.gallery3d","com.google.android.gallery3d"));	
		}
		
		if (cursor != null) {
			try {
				// The return value is ignored; on an empty cursor getString throws, the finally
				// still closes the cursor, and the exception leaves this method.
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	            
				if (selectedImage.toString().startsWith("content://com.google.android.gallery3d")){
					// images picassa : on renvoie l'URI telle quelle
					cursor.getColumnIndex(filePathColumn[1]);
					selectedImagePath = selectedImage.toString();			
				} else {
					selectedImagePath = cursor.getString(columnIndex);		
				}	
			} finally {
				// Closed on every path, a throwing getString included.
				cursor.close();
			}
		} else if (selectedImage != null) {
			if(selectedImage.toString().length() > 0) {
				selectedImagePath = selectedImage.toString();
			}
		}	
		return selectedImagePath;
	}
	
	private Boolean processPickedImage(String selectedImagePath) {
		Log.d(TAG, "[UtilsExtensionContext] Entering processPickedImage");
		
		if (selectedImagePath == null) {
			return false;
		}
		
		// on ne peut pas encore gerer les images picassa... (les images sont en reseau...)
		if (selectedImagePath.startsWith("content://com.google.android.gallery3d.provider"))  {
			// handleResultForAction then also sends "COULD NOT PROCESS IMAGE", so this case gives
			// two error events.
			dispatchStatusEventAsync("imagePickerError", "PICASSA NOT SUPPORTED");	
			Log.d(TAG, "[UtilsExtensionContext] Exiting processPickedImage (ret value false)");
			return false;
		}
		
		_pickedImage = getOrientedSampleBitmapFromPath(selectedImagePath);	
		
		Log.d(TAG, "[UtilsExtensionContext] Exiting processPickedImage");
		return true;
	}
	
	private Bitmap getOrientedSampleBitmapFromPath(String path) {
		Log.d(TAG, "[UtilsExtensionContext] Entering getOrientedSampleBitmapFromPath");
		Bitmap bitmap=null;
		
		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, options);


		// Calculate inSampleSize
		int i = 1;

		// Doubles the sample size until the decoded bytes fit. For 4000x3000: i=1 gives 48,000,000
		// and i=2 gives 12,000,000, both over the limit; i=4 gives 1000*750*4 = 3,000,000, so i=4.
		while (options.outWidth / i * options.outHeight / i * 4 > BITMAP_MEMORY_LIMIT) 
			i *= 2;

		options.inJustDecodeBounds = false;
		options.inSampleSize = i;

		bitmap = BitmapFactory.decodeFile( path, options );
		 

		bitmap = getOrientedBitmapFromBitmapAndPath(bitmap,path);

		Log.d(TAG, "[UtilsExtensionContext] Exiting getOrientedSampleBitmapFromPath");
		return bitmap;
	}
	
	private Bitmap getOrientedBitmapFromBitmapAndPath(Bitmap bitmap,String path)
	{
		try {
			ExifInterface exif  = new ExifInterface(path);
			int orientation  = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Matrix matrix = new Matrix();
			
			float factor = 1.0f;
			// Uniform scale down into a square of side _max_size. For a 1000x750 bitmap with max
			// 500: 0.5 and 0.667, so min 0.5 gives 500x375; bitmaps already inside the limit keep
			// factor 1.
			if(_max_size > 0){
				if(bitmap.getWidth() > _max_size || bitmap.getHeight() > _max_size){
					
	        		Log.d(TAG, "_max_size="+_max_size+", w="+bitmap.getWidth()+", h="+bitmap.getHeight());
	        		
	        		float factorW = (float)_max_size/bitmap.getWidth();
	        		float factorH = (float)_max_size/bitmap.getHeight();
	        		
	        		Log.d(TAG, "scale1="+factorW+", scale2="+factorH);
	        		factor = Math.min(factorW, factorH);
				}
				if (factor > 0.0f && factor != 1.0f) {
					Log.d(TAG, "scale to "+factor);
					matrix.preScale(factor, factor);
				}
			}
			
			float rotate = 0;
			// Only the three plain EXIF rotations are applied; mirrored or transposed orientations
			// leave rotate at 0.
			switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:         
					rotate = 270;         
					break;     
				case ExifInterface.ORIENTATION_ROTATE_180:         
					rotate = 180;         
					break;     
				case ExifInterface.ORIENTATION_ROTATE_90:         
					rotate = 90;         
					break;     
			}
			if (rotate != 0) {
				matrix.preRotate(rotate);
			}

			Log.d(TAG, ""+matrix);
			// A new bitmap is built with scale and rotation together, with filtering on. If
			// anything in the try throws, the input bitmap is returned unscaled and unrotated.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (Exception e){
			Log.e(TAG,"Couldn't fix bitmap orientation: "+e.getMessage());
		}

		return bitmap;
	}
	
	/**
	 * The target's pixel bytes are written at the same offsets as the source, so the BitmapData
	 * must be at least the picked image's size. Returns false when nothing is picked or the copy
	 * throws; release still runs after acquire.
	 */
	public Boolean drawPickedImageToBitmapData(FREBitmapData freBitmapData) {
		Boolean retour=false;
		if(_pickedImage != null) {
			try {
				freBitmapData.acquire();
				ByteBuffer bits = freBitmapData.getBits();
				try {
					// One 4-byte pixel per slot, row after row, sized from the current bitmap.
					ByteBuffer imageBuffer = ByteBuffer.allocate(_pickedImage.getWidth()*4*_pickedImage.getHeight());
					_pickedImage.copyPixelsToBuffer(imageBuffer);
					int size = imageBuffer.capacity();
					byte r,g,b,a;
					
					// Swap red and blue channels (RGBA to BGRA)
					for(int i=0;i<size;i+=4){
						r=imageBuffer.get(i);
						g=imageBuffer.get(i+1);
						b=imageBuffer.get(i+2);
						a=imageBuffer.get(i+3);
						
						bits.put(i, b);
						bits.put(i+1, g);
						bits.put(i+2, r);
						bits.put(i+3, a);
					}
					retour=true;
				} finally {
					freBitmapData.release();
				}
			} catch(Exception e){
				Log.e(TAG,e.getMessage());
			} 
		}
		return retour;
	}
	
	/**
	 * -1 signals that no image has been picked yet, here and in getPickedImageWidth.
	 */
	public int getPickedImageHeight() {
		return _pickedImage != null ? _pickedImage.getHeight() : -1;
	}
	
	public int getPickedImageWidth() {
		return _pickedImage != null ? _pickedImage.getWidth() : -1;
	}
	
	
}
