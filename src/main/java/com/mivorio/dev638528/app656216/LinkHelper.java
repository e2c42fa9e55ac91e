/*
 * Opens links in other apps: any URL through a VIEW intent, and Play Store or YouTube web links
 * rewritten to the URI schemes their apps register.
 */
package com.mivorio.dev638528.app656216;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

import java.util.Locale;

public final class LinkHelper {
	private LinkHelper() {
	}

	/** Opens the url in another app; throws ActivityNotFoundException when none takes it. */
	public static void openExternal(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a context that is not an activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static boolean isHttpLink(String url) {
		return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
	}

	/**
	 * Hands a web link that belongs to an app to that app: a Play Store app page
	 * (https://play.google.com/store/apps/details?id=...) as market://details?id=..., a YouTube
	 * watch link (youtube.com/watch?v=ID or youtu.be/ID) as vnd.youtube:ID. True when an app took
	 * it; false for any other link or when no app is there for it.
	 */
	public static boolean handleSpecial(Activity activity, String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		String path = uri.getPath();
		// A relative or opaque link has no host or path and is never special.
		if (host == null || path == null) {
			return false;
		}
		// Only the host is lowercased; the path and the query are compared as given.
		host = host.toLowerCase(Locale.US);
		Uri appUri = null;
		if (host.equals("play.google.com") && path.equals("/store/apps/details")
				&& uri.getQueryParameter("id") != null) {
			appUri = Uri.parse("market://details?" + uri.getEncodedQuery());
		} else if ((host.equals("youtube.com") || host.endsWith(".youtube.com")) && path.equals("/watch")
				&& uri.getQueryParameter("v") != null) {
			appUri = Uri.parse("vnd.youtube:" + uri.getQueryParameter("v"));
		} else if (host.equals("youtu.be") && uri.getPathSegments().size() == 1) {
			// youtu.be/X has exactly one path segment, and that segment is the video id.
			appUri = Uri.parse("vnd.youtube:" + uri.getLastPathSegment());
		}
		if (appUri == null) {
			return false;
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, appUri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
