// Stand-in for the Umeng analytics SDK (MobclickAgent): no analytics server here, so each call only logs.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static boolean debug;

	public static void setDebugMode(boolean d) {
		debug = d;
	}

	public static void updateOnlineConfig(Context context) {
		log("updateOnlineConfig", context);
	}

	public static void onResume(Context context) {
		log("onResume", context);
	}

	public static void onPause(Context context) {
		log("onPause", context);
	}

	private static void log(String event, Context context) {
		if (debug) {
			Log.d(TAG, event + " " + context.getClass().getSimpleName());
		}
	}
}
