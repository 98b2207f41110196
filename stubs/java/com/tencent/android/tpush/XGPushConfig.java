// Stand-in for the Tencent XG push SDK's settings: no push server here, so there is nothing to set.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
	public static void enableDebug(Context context, boolean enable) {
	}
}
