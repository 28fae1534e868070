/*
 * Reads two screen facts from a context's resources: whether the current configuration is
 * landscape, and the display width in pixels.
 */
package com.elrizo.NoraFatehiSongs;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {

	static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** The screen width in pixels. */
	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
