/*
 * Stands in for the AIR runtime in tests: it sets up a Robolectric activity, puts it and an event
 * recorder into FREContext's static fields, then loads the named extension by reflection,
 * initializes it and creates its context. call() wraps plain Java arguments as FREObjects and runs
 * a registered function by name.
 */
package com.allatix.test;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Plays the AIR runtime in tests: the host activity, one extension's context and the status events. */
public class AirRuntime {
	public final List<String> events = new ArrayList<>();
	public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	public final FREContext context;

	public AirRuntime(String extensionClass) throws Exception {
		// These fields are static, so building another AirRuntime redirects the activity and
		// events for every earlier context too.
		FREContext.activity = activity;
		FREContext.statusEvents = (code, level) -> events.add(code + " " + level);
		FREExtension extension = (FREExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
		extension.initialize();
		context = extension.createContext("");
	}

	public FREObject call(String function, Object... args) throws Exception {
		FREObject[] freArgs = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			// Any other type is cast to String, so a Long throws ClassCastException.
			freArgs[i] = arg instanceof FREObject ? (FREObject) arg
					: arg instanceof Integer ? FREObject.newObject((Integer) arg)
					: arg instanceof Boolean ? FREObject.newObject((Boolean) arg)
					: FREObject.newObject((String) arg);
		}
		return context.getFunctions().get(function).call(context, freArgs);
	}
}
