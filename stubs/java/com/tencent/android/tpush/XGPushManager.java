// Stand-in for the Tencent XG push SDK's manager: no push server here; keeps the registered account and
// reads a notification click from the started activity's intent (XGPushClickedResult extras).
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class XGPushManager {
	private static final String TAG = "XGPushManager";
	private static String account;

	public static synchronized void registerPush(Context context, String acc) {
		account = acc;
		Log.i(TAG, "registerPush " + acc);
	}

	public static synchronized void unregisterPush(Context context) {
		Log.i(TAG, "unregisterPush " + account);
		account = null;
	}

	public static synchronized String getAccount() {
		return account;
	}

	public static XGPushClickedResult onActivityStarted(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent == null || !(intent.hasExtra(XGPushClickedResult.EXTRA_TITLE)
				|| intent.hasExtra(XGPushClickedResult.EXTRA_CUSTOM_CONTENT))) {
			return null;
		}
		XGPushClickedResult result = new XGPushClickedResult(intent.getStringExtra(XGPushClickedResult.EXTRA_TITLE),
				intent.getStringExtra(XGPushClickedResult.EXTRA_CUSTOM_CONTENT));
		// A click is handed out once.
		intent.removeExtra(XGPushClickedResult.EXTRA_TITLE);
		intent.removeExtra(XGPushClickedResult.EXTRA_CUSTOM_CONTENT);
		return result;
	}

	public static void onActivityStoped(Activity activity) {
	}
}
