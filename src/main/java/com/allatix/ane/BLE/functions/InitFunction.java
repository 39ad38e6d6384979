/*
 * Initializes the BLE manager, can store a background color and bitmap in BLEActivationHandler,
 * then launches the Bluetooth activation activity. The bitmap comes in as ActionScript BitmapData.
 * Its raw pixels are copied into an Android Bitmap and redrawn through a filter that swaps red and
 * blue. If the activation launch returns true, a powered-on status JSON is dispatched to
 * ActionScript as a discoveryDidRefresh event. The function returns null.
 */
package com.allatix.ane.BLE.functions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.ane.BLE.BLEActivationHandler;
import com.allatix.ane.BLE.BLEExtension;

import java.util.Locale;

public class InitFunction implements FREFunction {

	private static String TAG = "[BLE] InitFunction -";
	
	/**
	 * The matrix rows take red from blue, keep green, take blue from red and keep alpha, all with
	 * zero offsets. A pixel with R=10, G=20, B=30 therefore becomes R=30, G=20, B=10.
	 */
	private final float m_bgrToRgbColorTransform[] = new float[] {
		0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
		0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
		1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
		0.0f, 0.0f, 0.0f, 1.0f, 0.0f };
	private final ColorMatrix m_colorMatrix = new ColorMatrix(m_bgrToRgbColorTransform);
	/**
	 * Built once per function instance and shared by every call's Paint.
	 */
	private final ColorMatrixColorFilter m_colorFilter = new ColorMatrixColorFilter(m_colorMatrix);
 	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext,
	 * com.adobe.fre.FREObject[])
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "called");		
		// Runs before any argument is read, so the manager is initialized even when the optional
		// arguments are missing or malformed.
		BLEExtension.context.initBLEManager();
		
		if (args.length > 0) {
			try {
				// Adding 0xff000000 sets full alpha on a 24-bit RGB value; for example, 0x336699
				// becomes 0xff336699.
				int color = 0xff000000 + args[0].getAsInt();
				BLEActivationHandler.setBackgroundColor(color);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FRETypeMismatchException e) {
				e.printStackTrace();
			} catch (FREInvalidObjectException e) {
				e.printStackTrace();
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}
			
			// The bitmap is looked at only when a color was also passed, because it sits at index
			// 1.
			if (args.length > 1) {
				FREBitmapData as3Bitmap = null;
				try {
					// If args[1] is not BitmapData, the cast throws ClassCastException, which the
					// generic Exception handler below catches.
					as3Bitmap = (FREBitmapData)args[1];
					as3Bitmap.acquire();
					int srcWidth = as3Bitmap.getWidth();
					int srcHeight = as3Bitmap.getHeight();
					
			        Bitmap m_encodingBitmap = Bitmap.createBitmap( srcWidth, srcHeight, Bitmap.Config.ARGB_8888 );
			        final Canvas m_canvas = new Canvas( m_encodingBitmap );
			        
			        final Paint m_paint = new Paint();
			        m_paint.setColorFilter( m_colorFilter );
			        // SRC mode replaces destination pixels instead of blending, which the redraw
			        // of the bitmap onto itself depends on.
			        m_paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC ) );
			        
					// The raw pixels are copied first, and the bitmap is then drawn onto itself
					// through the swap filter, replacing each pixel rather than blending over it.
					m_encodingBitmap.copyPixelsFromBuffer(as3Bitmap.getBits());
			        m_canvas.drawBitmap( m_encodingBitmap, 0.0f, 0.0f, m_paint );
					BLEActivationHandler.setBackgroundBitmap(m_encodingBitmap);
					
				} catch (Exception ex)
				{
					Log.d(TAG, "Exception: " + ex.toString());
					ex.printStackTrace();
				}
				catch (Error err) {
					Log.d(TAG, "Error: " + err.toString());
					err.printStackTrace();
				} 
				finally {
					try {
						// Has its own try because as3Bitmap is still null here when the cast
						// failed, and release would then throw.
						as3Bitmap.release();
					} catch (Exception ex)
					{
						Log.d(TAG, "Exception: " + ex.toString());
						ex.printStackTrace();
					}
					catch (Error err) {
						Log.d(TAG, "Error: " + err.toString());
						err.printStackTrace();
					} 					
				}
			}
		}
		
		// The status event is sent only when launchBTActivationActivity returns true.
		if (BLEExtension.launchBTActivationActivity()) {
			// Locale.FRANCE affects only number formatting, and the single %d value, 5, formats
			// the same in any locale.
			String json =
				String.format(Locale.FRANCE, "{\"isBLECapable\":%s,\"state\":\"%s\",\"state_number\":%d,\"message_en\":\"%s\",\"message_fr\":\"%s\"}",
						"true",  "CBCentralManagerStatePoweredOn", 5, "Bluetooth is currently powered on and available to use", "Bluetooth actif et prêt à être utilisé"); // StatePoweredOn
			BLEExtension.context.dispatchStatusEventAsync("discoveryDidRefresh",json);
		}
		
		return null;
	}
}
