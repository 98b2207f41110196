// Stand-in for the Umeng share SDK's share content base: one platform's text, title, image and link; with no
// WeChat/QQ app here they go nowhere, only the platform counts (see UMSocialService).
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent {
	public abstract SHARE_MEDIA getTargetPlatform();

	public void setShareContent(String content) {
	}

	public void setTitle(String title) {
	}

	public void setTargetUrl(String targetUrl) {
	}

	public void setShareImage(UMImage image) {
	}

	public void setShareMedia(UMImage image) {
	}
}
