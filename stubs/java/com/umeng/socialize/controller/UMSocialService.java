// Stand-in for the Umeng share SDK's share controller: no WeChat/QQ app here; postShare succeeds (200)
// when the platform's handler was added and share content was set for it, else reports 40000.
package com.umeng.socialize.controller;

import android.app.Activity;

import java.util.EnumSet;
import java.util.Set;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMSocialService {
	private static final int CODE_SUCCESS = 200;
	private static final int CODE_FAILED = 40000;
	private final Set<SHARE_MEDIA> contents = EnumSet.noneOf(SHARE_MEDIA.class);

	UMSocialService() {
	}

	public void setShareMedia(BaseShareContent content) {
		contents.add(content.getTargetPlatform());
	}

	public void postShare(Activity activity, SHARE_MEDIA platform, SnsPostListener listener) {
		listener.onStart();
		boolean ok = UMSsoHandler.isAdded(platform) && contents.contains(platform);
		listener.onComplete(platform, ok ? CODE_SUCCESS : CODE_FAILED, new SocializeEntity());
	}
}
