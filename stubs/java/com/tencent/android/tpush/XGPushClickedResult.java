// Stand-in for the Tencent XG push SDK's notification click result: no push server here; a click is carried
// in an activity's intent extras EXTRA_TITLE / EXTRA_CUSTOM_CONTENT (see XGPushManager.onActivityStarted).
package com.tencent.android.tpush;

public class XGPushClickedResult {
	public static final String EXTRA_TITLE = "xg_title";
	public static final String EXTRA_CUSTOM_CONTENT = "xg_custom_content";
	private final String title, customContent;

	XGPushClickedResult(String title, String customContent) {
		this.title = title;
		this.customContent = customContent;
	}

	public String getTitle() {
		return title;
	}

	public String getCustomContent() {
		return customContent;
	}
}
