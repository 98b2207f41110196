/*
 * Exercises SettingActivity and the screens it opens: the push switch kept in a file under
 * Config.DATA_PATH, the help and about pages, the version check, clearing the cached album, and
 * logout. Confirmation dialogs are answered through FriendsTest.confirm with a code of 98 or 99.
 * Tests that change Env versions or server settings put them back in finally blocks, so later
 * tests start from the defaults.
 */
package cn.dorvodex.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import cn.dorvodex.AppTestBase;
import cn.dorvodex.config.Config;
import cn.dorvodex.config.Env;
import cn.dorvodex.image.FileService;
import cn.dorvodex.util.XgUtil;

import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static cn.dorvodex.activity.FriendsTest.confirm;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

	/**
	 * Builds a new settings screen on each call, so a second call shows what the first one saved.
	 */
	private SettingActivity open() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@Test
	public void pushSwitchIsSavedAndRestored() throws Exception {
		register("15904041001", "设置");
		// Deleting the saved value makes the switch start from its default, which is checked.
		new File(Config.DATA_PATH + Config.MSG_PUSH_INFO).delete();
		SettingActivity set = open();
		CheckBox box = set.findViewById(R.id.set_notice);
		assertTrue(box.isChecked());
		box.performClick();
		// Switching off writes the text "false" to the file and tells the user it applies after
		// the next login.
		assertEquals("false", new FileService().read(Config.MSG_PUSH_INFO));
		assertEquals("设置成功，下次登录后生效", ShadowToast.getTextOfLatestToast());
		assertFalse(open().<CheckBox>findViewById(R.id.set_notice).isChecked());
		// With push off, starting the push service binds no account; after switching on again, the
		// account is the current user id.
		XgUtil.startXgService(set);
		assertNull(XGPushManager.getAccount());
		box.performClick();
		assertEquals("true", new FileService().read(Config.MSG_PUSH_INFO));
		XgUtil.startXgService(set);
		assertEquals(String.valueOf(Config.userid), XGPushManager.getAccount());
	}

	@Test
	public void helpAndAboutOpenTheirPages() throws Exception {
		register("15904041002", "帮助");
		SettingActivity set = open();
		for (int id : new int[] { R.id.set_help, R.id.set_women }) {
			set.findViewById(id).performClick();
			Intent it = next(set);
			assertEquals(SetSkipActivity.class.getName(), it.getComponent().getClassName());
			SetSkipActivity page = Robolectric.buildActivity(SetSkipActivity.class, it).setup().get();
			String url = shadowOf(page.<WebView>findViewById(R.id.set_webView1)).getLastLoadedUrl();
			assertEquals(it.getStringExtra("url"), url);
			// The loaded address is the one in the intent and ends with "?" and the web key, so
			// the page adds nothing of its own.
			assertTrue(url, url.startsWith("http") && url.endsWith("?" + Config.WEB_URL_KEY));
		}
	}

	/**
	 * Reaches the update screen the way a user does, from the settings button, and settles so the
	 * version check has answered.
	 */
	private SetUpdateActivity openUpdate() {
		SettingActivity set = open();
		set.findViewById(R.id.set_checkupdate).performClick();
		SetUpdateActivity up = Robolectric.buildActivity(SetUpdateActivity.class, next(set)).setup().get();
		settle();
		return up;
	}

	@Test
	public void updateCheckShowsOnlyTheChangedVersion() throws Exception {
		register("15904041003", "更新");
		// The real versions are saved here and put back in finally, because Env fields are static
		// and outlive the test.
		String sys = Env.SYS_VERSION, home = Env.HOME_VERSION;
		Env.SYS_VERSION = "1.0";
		Env.HOME_VERSION = "1";
		try {
			SetUpdateActivity up = openUpdate();
			assertEquals("系统当前版本：|1.0|当前已是最新版本|", texts(up.findViewById(R.id.line_sys_ver)));
			assertEquals("首页当前版本：|1|当前已是最新版本|", texts(up.findViewById(R.id.line_home_ver)));
			// The server now reports a newer system version and leaves the home version equal.
			server().setting("sys_version=1.1");
			up = openUpdate();
			View row = up.findViewById(R.id.rel_sys_ver), now = up.findViewById(R.id.update_sys_txtnow);
			ViewGroup box = (ViewGroup) row.getParent();
			// The update row is shown and comes after the "up to date" text in the same parent, so
			// it is drawn over it.
			assertTrue(row.isShown() && now.isShown() && box == now.getParent() && box.indexOfChild(row) > box.indexOfChild(now));
			// The row is opaque, and its bounds contain the text's bounds, so the text cannot be
			// seen beneath it.
			assertTrue("the shown update row hides 当前已是最新版本", row.getBackground().getOpacity() == PixelFormat.OPAQUE && now.getWidth() > 0
					&& new Rect(row.getLeft(), row.getTop(), row.getRight(), row.getBottom()).contains(now.getLeft(), now.getTop(), now.getRight(), now.getBottom()));
			assertEquals("首页当前版本：|1|当前已是最新版本|", texts(up.findViewById(R.id.line_home_ver)));
			while (shadowOf(up).getNextStartedActivityForResult() != null);
			// Earlier started intents were drained above; the home row, which has no update,
			// starts nothing.
			up.findViewById(R.id.line_home_ver).performClick();
			assertNull(shadowOf(up).getNextStartedActivityForResult());
			up.findViewById(R.id.line_sys_ver).performClick();
			// A fake store activity resolves the market intent, and activity checks are on, so
			// starting that intent succeeds only because it resolves.
			Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + up.getPackageName()));
			ResolveInfo app = new ResolveInfo();
			app.activityInfo = new ActivityInfo();
			app.activityInfo.packageName = "store";
			app.activityInfo.name = "store.Details";
			shadowOf(up.getPackageManager()).addResolveInfoForIntent(store, app);
			shadowOf(up.getApplication()).checkActivities(true);
			// Accepting the dialog opens the store page for this package and finishes the update
			// screen.
			assertEquals("系统版本新版本更新", confirm(up, 98).getStringExtra("msg"));
			assertEquals(store.getData(), next(up).getData());
			assertTrue(up.isFinishing());
		} finally {
			// The server setting is reset even on failure, since it is shared by every later test.
			server().setting("sys_version=1.0");
			Env.SYS_VERSION = sys;
			Env.HOME_VERSION = home;
		}
	}

	@Test
	public void clearCacheEmptiesTheAlbum() throws Exception {
		register("15904041004", "清除");
		File cached = new File(Config.ALBUM_PATH, "x.jpg");
		cached.getParentFile().mkdirs();
		new FileOutputStream(cached).close();
		SettingActivity set = open();
		set.findViewById(R.id.set_clean).performClick();
		confirm(set, 98);
		// Deletion happens off the test thread; this polls for up to 100 times 20 ms, two seconds
		// in all.
		for (int i = 0; i < 100 && cached.exists(); i++) Thread.sleep(20);
		assertFalse(cached.exists());
	}

	@Test
	public void logoutClearsLoginAndOpensWelcome() throws Exception {
		register("15904041005", "退出");
		SettingActivity set = open();
		set.findViewById(R.id.set_logout).performClick();
		// After confirming, the saved login file is gone, the in-memory user is reset to 0 and an
		// empty name, and the welcome screen opens.
		confirm(set, 99);
		assertFalse(new File(Config.DATA_PATH + Config.LOGIN_USER_INFO).exists());
		assertEquals(0, Config.userid);
		assertEquals("", Config.username);
		assertEquals(MainActivity.class.getName(), next(set).getComponent().getClassName());
		assertTrue(set.isFinishing());
	}
}
