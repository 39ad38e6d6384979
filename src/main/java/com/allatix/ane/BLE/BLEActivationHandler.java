/*
 * Activity that asks the system to enable Bluetooth and reports the outcome to the shared BLE
 * extension context. On creation it paints its window with the static background colour, shows the
 * background bitmap if one is set, and then starts the activation intent held by the context. When
 * that request returns, a cancel is reported as a powered-off status event. The context is then
 * told that the activation activity has finished, and the activity closes itself.
 */
package com.allatix.ane.BLE;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import java.util.Locale;

public class BLEActivationHandler extends Activity {

    private static String TAG = "[BLE] BLEActivationHandler -";
    private static final int REQUEST_ENABLE_BT = 1;
    
    /**
     * These fields are static, so setBackgroundColor and setBackgroundBitmap must be called before
     * the activity is created to affect it.
     */
    private static int bgColor = Color.WHITE;
    private static Bitmap bgBitmap = null;
    

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "create activity");
        
        // hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		// use the same orientation as the activity below
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);

        Window window = getWindow();
        Log.d(TAG, "" + window);
        if (window != null) {
            Log.d(TAG, "window is not null");
            Drawable background = new ColorDrawable(bgColor);
            window.setBackgroundDrawable(background);
        }    
        
        // With no bitmap set, no content view is added and only the window colour shows.
        if (bgBitmap != null) {
            // set bitmap as background
        	ImageView view = new ImageView(this);
        	view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        	view.setImageBitmap(bgBitmap);
			setContentView(view);
        }
        
        
        
        // The intent comes from the extension context, so that context must exist and its
        // activation intent must be set before this activity starts.
        startActivityForResult(BLEExtension.context.bleActivationIntent, REQUEST_ENABLE_BT);
        Log.d(TAG, "startActivityForResult");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, "+requestCode+", "+resultCode);
        // Check which request we're responding to
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_CANCELED) {
            	// report Bluetooth as powered off
            	String json = String.format(Locale.FRANCE, "{\"isBLECapable\":%s,\"state\":\"%s\",\"state_number\":%d,\"message_en\":\"%s\",\"message_fr\":\"%s\"}",
            			"false", "CBCentralManagerStatePoweredOff", 4, "Bluetooth is currently powered off", "Veuillez activer le Bluetooth");
                BLEExtension.context.dispatchStatusEventAsync("discoveryDidRefresh", json);
            }
            // trigger the onBLEActivationActivityFinished on the BLEExtensionContext class
            BLEExtension.context.onBLEActivationActivityFinished();
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public static void setBackgroundColor(int new_color) {
    	bgColor = new_color;
    }
    
    public static void setBackgroundBitmap(Bitmap mBitmap) {
    	bgBitmap = mBitmap;
    }

}
