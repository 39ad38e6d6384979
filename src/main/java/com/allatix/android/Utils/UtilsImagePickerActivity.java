package com.allatix.android.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Host activity for the gallery pick: once created it hands itself to UtilsExtensionContext, which
 * starts the pick from it, and it passes the pick's result back.
 */
public class UtilsImagePickerActivity extends Activity {

	private static String TAG = "[Utils] UtilsImagePickerActivity -";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "create activity");
		// The context starts the gallery pick from this activity, so this must run after
		// super.onCreate.
		UtilsExtension.context.onCreatePickerActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult, " + requestCode + ", " + resultCode);
		// The result goes to the context before the superclass sees it. The context reports it and
		// finishes this activity.
		UtilsExtension.context.onPickerActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
