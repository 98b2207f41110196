/*
 * Drives three kinds of entry into the app through Robolectric-built activities: a web address
 * inside a status, a tapped push message, and the WeChat share callback. The link test posts a
 * status, taps the one URLSpan the status screen makes of its address, and follows the resulting
 * view intent into MentionsActivity to read what its web view loads. click builds
 * MessageReceiverActivity from a push payload and returns the intent it started.
 * pushClickRoutesByType changes the faked running task between calls, so the order of its
 * assertions matters. The last test pairs each WeChat result code with the toast it must show.
 */
package cn.dorvodex.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.TextView;

import cn.dorvodex.AppTestBase;
import cn.dorvodex.activity.wxapi.WXEntryActivity;
import cn.dorvodex.config.Config;

import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LinkAndPushTest extends AppTestBase {

	@Test
	public void statusLinkOpensMentionsWithTheAddress() throws Exception {
		int me = register("15904042001", "链接");
		// The content holds one address without a scheme, and it has a query of its own; the span
		// count below expects exactly one link from it.
		int sid = call(Config.STATUS_CREATE_URL, "content", "看这个 www.example.com/a?b=1 不错").getJSONObject("data").getInt("statusid");
		Intent it = new Intent().putExtra("statususerid", me).putExtra("statusid", sid);
		StatusPinglunActivity st = Robolectric.buildActivity(StatusPinglunActivity.class, it).setup().get();
		settle();
		TextView content = st.findViewById(R.id.msgitem_content);
		URLSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class);
		assertEquals(1, links.length);
		links[0].onClick(content);
		// The tap does not go straight to a browser: it goes through the app's own scheme with the
		// address in the uid parameter, and the resolve check below proves the manifest maps that
		// scheme to MentionsActivity.
		Intent view = next(st);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString(), view.getDataString().startsWith("cn.dorvodex.paike://message_private_url?uid="));
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		assertEquals(MentionsActivity.class.getName(), target.activityInfo.name);

		MentionsActivity page = Robolectric.buildActivity(MentionsActivity.class, view).setup().get();
		assertEquals("http://www.example.com/a?b=1&" + Config.WEB_URL_KEY,
				shadowOf(page.<WebView>findViewById(R.id.set_webView1)).getLastLoadedUrl());

		// Second case: an encoded https address with no query, so the key is appended with "?"
		// instead.
		view.setData(Uri.parse("cn.dorvodex.paike://message_private_url?uid=" + Uri.encode("https://www.example.com/s")));
		page = Robolectric.buildActivity(MentionsActivity.class, view).setup().get();
		assertEquals("https://www.example.com/s?" + Config.WEB_URL_KEY,
				shadowOf(page.<WebView>findViewById(R.id.set_webView1)).getLastLoadedUrl());
		// An intent with no data gives the page nothing to load, and it finishes at once.
		assertTrue(Robolectric.buildActivity(MentionsActivity.class, new Intent()).setup().get().isFinishing());
	}

	/**
	 * Returns the intent the receiver started, or null when it started none; whenever it does
	 * start one, the receiver must also be finishing.
	 */
	private static Intent click(String custom, String title) {
		Intent it = new Intent().putExtra(XGPushClickedResult.EXTRA_CUSTOM_CONTENT, custom).putExtra(XGPushClickedResult.EXTRA_TITLE, title);
		MessageReceiverActivity r = Robolectric.buildActivity(MessageReceiverActivity.class, it).setup().get();
		Intent to = next(r);
		assertTrue(to == null || r.isFinishing());
		return to;
	}

	@Test
	public void pushClickRoutesByType() throws Exception {
		// No running task is faked yet, so even a notice push opens StartActivity rather than the
		// notice screen.
		assertEquals(StartActivity.class.getName(), click("{\"type\":2}", "通知").getComponent().getClassName());
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), MessageReceiverActivity.class);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// A task whose base activity is the receiver itself still opens StartActivity.
		shadowOf(am).setTasks(Collections.singletonList(task));
		assertEquals(StartActivity.class.getName(), click("{\"type\":2}", "通知").getComponent().getClassName());
		// Once the home screen is the task's base, each type routes to its own screen.
		task.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), homepageActivity.class);
		shadowOf(am).setTasks(Collections.singletonList(task));
		assertEquals(homepageActivity.class.getName(), click("{\"type\":1}", "首页").getComponent().getClassName());
		assertEquals(MyNoticeActivity.class.getName(), click("{\"type\":2}", "通知").getComponent().getClassName());
		// Type 3 opens the web page screen with the payload's content as url and the push title as
		// its title.
		Intent web = click("{\"type\":3,\"content\":\"http://www.example.com/n\"}", "活动");
		assertEquals(SetSkipActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.example.com/n", web.getStringExtra("url"));
		assertEquals("活动", web.getStringExtra("title"));
		// Type 3 without content, and a payload with no type, start nothing.
		assertNull(click("{\"type\":3}", "坏的"));
		assertNull(click("{}", "无"));
	}

	@Test
	public void weChatCallbackToastsAndCloses() {
		// Codes and expected toast texts pair by index.
		int[] codes = { BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED };
		String[] texts = { "微信分享成功", "微信分享取消", "微信分享拒绝" };
		for (int i = 0; i < codes.length; i++) {
			Intent it = new Intent().putExtra(WXCallbackActivity.EXTRA_ERR_CODE, codes[i]);
			WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, it).setup().get();
			assertEquals(texts[i], ShadowToast.getTextOfLatestToast());
			assertTrue(wx.isFinishing());
		}
	}
}
