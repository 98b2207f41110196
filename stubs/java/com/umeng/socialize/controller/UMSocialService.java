// Stand-in for the Umeng share SDK's share controller: no WeChat/QQ app here; postShare succeeds (200)
// when the platform's handler was added and share content was set for it, else reports 40000.
package com.umeng.socialize.controller;

import android.app.Activity;

import java.util.EnumMap;
import java.util.Map;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMSocialService {
	public static final int CODE_SUCCESS = 200;
	public static final int CODE_FAILED = 40000;
	private final String descriptor;
	private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);

	UMSocialService(String descriptor) {
		this.descriptor = descriptor;
	}

	public void setShareMedia(BaseShareContent content) {
		contents.put(content.getTargetPlatform(), content);
	}

	public void postShare(Activity activity, SHARE_MEDIA platform, SnsPostListener listener) {
		listener.onStart();
		boolean ok = UMSsoHandler.isAdded(platform) && contents.containsKey(platform);
		listener.onComplete(platform, ok ? CODE_SUCCESS : CODE_FAILED, new SocializeEntity(descriptor));
	}
}
