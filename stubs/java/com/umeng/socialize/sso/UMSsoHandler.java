// Stand-in for the Umeng share SDK's platform handler base: addToSocialSDK enables its platform process-wide.
package com.umeng.socialize.sso;

import java.util.EnumSet;
import java.util.Set;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class UMSsoHandler {
	private static final Set<SHARE_MEDIA> added = EnumSet.noneOf(SHARE_MEDIA.class);

	protected abstract SHARE_MEDIA getPlatform();

	public void addToSocialSDK() {
		synchronized (added) {
			added.add(getPlatform());
		}
	}

	public static boolean isAdded(SHARE_MEDIA platform) {
		synchronized (added) {
			return added.contains(platform);
		}
	}
}
