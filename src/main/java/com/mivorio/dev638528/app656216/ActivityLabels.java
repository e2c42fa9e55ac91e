/*
 * Maps an activity to its position in a resource array of class names, and maps a position back to
 * the label the manifest gives that activity. resolveIndex compares simple class names, so an
 * activity that is not listed gets -1. getLabel rebuilds a full component name from the package
 * name and falls back to the application label whenever the index or the component does not
 * resolve.
 */
package com.mivorio.dev638528.app656216;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Screens are named by their index in R.array.activity_000_classes, whose entries are class
 * names relative to the package.
 */
public final class ActivityLabels {
	private ActivityLabels() {
	}

	/** The index of the activity's class in activity_000_classes, or -1 when it is not listed. */
	public static int resolveIndex(Activity activity) {
		String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
		// The simple name carries no package, so an array entry written with a subpackage prefix
		// never matches here.
		String name = activity.getClass().getSimpleName();
		for (int i = 0; i < classNames.length; i++) {
			if (name.equals(classNames[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The manifest label of the screen at that index of activity_000_classes; the app's label for
	 * an index out of range.
	 */
	public static String getLabel(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager packageManager = context.getPackageManager();
		if (index >= 0 && index < classNames.length) {
			// The entry is joined to the package name with a dot, so an entry "MainActivity" names
			// the package name followed by ".MainActivity".
			ComponentName component = new ComponentName(context.getPackageName(),
					context.getPackageName() + "." + classNames[index]);
			try {
				return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// Not a declared screen: falls back to the app's label.
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
