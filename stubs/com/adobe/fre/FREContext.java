// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves. The host
// plays the runtime: it gives the activity the application runs in, and takes each status event
// that the runtime would queue for ActionScript.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext {
	/** The application's activity, given by the host. */
	public static Activity activity;
	/** Takes each status event (code, level) dispatched by any context. */
	public static BiConsumer<String, String> statusEvents = (code, level) -> { };

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Delivers at once, unlike AIR, which queues it.
	 */
	public void dispatchStatusEventAsync(String code, String level) {
		statusEvents.accept(code, level);
	}

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();
}
