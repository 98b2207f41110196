/*
 * Drives the home feed screen under Robolectric against the test API server. Helpers create cards
 * through the same picture upload the app uses, rebuild each list row from the adapter to read its
 * texts, and fake a finger dragging up to load the next page. The first test seeds cards from
 * three users, then follows the feed through its welcome alert, paging, like toggling, row
 * buttons, gender and same-city filters, the extend row and a server notice. The second test binds
 * one row view to two items in turn and checks that pictures still loading for the first never
 * replace the second's. Config.gender and Config.samecity are static, so they are reset around
 * each test.
 */
package cn.dorvodex.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorvodex.AppTestBase;
import cn.dorvodex.adapter.HomePitemAdapter;
import cn.dorvodex.config.Config;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HomeFeedTest extends AppTestBase {

	/** A real picture file (a placeholder PNG of the app) to upload. */
	static String picture() throws Exception {
		// Each call makes a new temp file, so each upload gets its own path. REPLACE_EXISTING is
		// needed because createTempFile has already created the empty file.
		File f = File.createTempFile("meika", ".png");
		Files.copy(Paths.get("src/main/res/drawable/head_pic.png"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f.getPath();
	}

	/** Makes a card as the current user through the upload the app uses; returns its kaid. */
	static int ka(String content, int gender) throws Exception {
		// Sends one picture under the field "pic" with fixed address codes 5/"广东" and 502/"深圳",
		// which is why feed rows read "广东深圳". The gender goes as a string, for example 2 becomes
		// "2", and the reply's kaid is returned.
		return upload(Collections.singletonList(picture()), "pic", Config.KA_CREATE_URL,
				new String[] { "content", "addr_level1", "addr_level1_name", "addr_level2", "addr_level2_name", "gender" },
				new String[] { content, "5", "广东", "502", "深圳", gender + "" }).getInt("kaid");
	}

	/**
	 * Runs both before and after each test, because a filter picked in the popup stays in these
	 * static fields and would otherwise carry into the next test.
	 */
	@Before
	@After
	public void resetFilter() {
		Config.gender = 0;
		Config.samecity = 0;
	}

	/** The row of the list (built by its adapter, as the list shows it) whose texts hold text. */
	static View row(ListView list, String text) {
		// Builds every position anew with a null convertView instead of reading laid-out children,
		// so rows scrolled off screen are found too. Returns null when no row holds the text,
		// which the tests use to show that a row is gone.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v != null && texts(v).contains(text)) return v;
		}
		return null;
	}

	/** Texts of all rows of the list, as its adapter builds them. */
	static String feed(ListView list) {
		// Joins the texts of each row in adapter order, so one string can check order with
		// startsWith, endsWith and contains. Positions whose view is null add nothing.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v != null) sb.append(texts(v));
		}
		return sb.toString();
	}

	/** Pulls the list up from its bottom, as a finger does. */
	static void pullUp(PullToRefreshListView v) {
		ListView l = v.getRefreshableView();
		// Selecting the second-to-last position and then forcing measure and layout brings the end
		// of the list on screen before the drag starts.
		l.setSelection(l.getAdapter().getCount() - 2);
		l.measure(MeasureSpec.makeMeasureSpec(l.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(l.getHeight(), MeasureSpec.EXACTLY));
		l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// The finger goes down at the centre, moves up by 30, 40 and then 400 pixels, and lifts
		// 400 pixels above where it started.
		float[] ys = { y, y - 30, y - 40, y - 400, y - 400 };
		for (int i = 0; i < 5; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], x, ys[i], 0));
		// Runs two seconds of main-looper time so the pull's posted work can run, then calls
		// settle for the page load that the pull starts.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		settle();
	}

	@Test
	public void feedWelcomesFiltersLikesAndRoutes() throws Exception {
		// 小美 posts a female card (gender 2). 远方 changes position to 39.9x116.4 and posts a male
		// card. The current user 我 posts one female and four male cards, so the first page shows
		// only the user's own cards and the others arrive on pull-up.
		register("13902000002", "小美");
		int b = ka("B的女卡", 2);
		register("13902000003", "远方");
		call(Config.UPDATE_USER_URL, "position", "39.9x116.4");
		ka("C的男卡", 1);
		register("13902000001", "我");
		ka("我的卡", 2);
		for (int i = 1; i <= 4; i++) ka("卡" + i, 1);

		// With the status extra "1", the first started intent is an AlertActivity carrying the
		// welcome string.
		homepageActivity home = Robolectric.buildActivity(homepageActivity.class, new Intent().putExtra("status", "1")).setup().get();
		settle();
		Intent alert = next(home);
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals(home.getString(R.string.label_welcom_bachelordom_info), alert.getStringExtra("msg"));
		PullToRefreshListView pull = (PullToRefreshListView) home.findViewById(R.id.homepage_listview);
		ListView list = pull.getRefreshableView();
		String all = feed(list);
		// Newest first: 卡4 opens the page, the user's oldest card 我的卡 comes last, and the extend
		// row's message and button close the page.
		assertTrue(all, all.startsWith("我|卡4|") && all.endsWith("我|我的卡|广东深圳|0|0|你还没有好友，快去添加好友吧|加好友|"));
		pullUp(pull);
		all = feed(list);
		// After the pull-up, the other users' cards follow the extend row, newer first, so 远方's
		// card comes before 小美's.
		assertTrue(all, all.contains("加好友|远方|C的男卡|广东深圳|0|0|小美|B的女卡|"));
		View extend = row(list, "加好友");
		extend.findViewById(R.id.hpitem_footbtn).performClick();
		assertEquals(FriendMenuActivity.class.getName(), next(home).getComponent().getClassName());

		// The first click likes B's card, so the row count turns to 1 and the server reports
		// has_zan 1. The second click undoes it, and the server count drops back to 0.
		row(list, "B的女卡").findViewById(R.id.zan_btn01).performClick();
		settle();
		// row builds a fresh view from the adapter's current item, so its texts show the updated
		// count.
		assertTrue(texts(row(list, "B的女卡")).contains("B的女卡|广东深圳|1|0|"));
		assertEquals(1, call(Config.GET_KA_URL, "kaid", b + "").getJSONObject("data").getInt("has_zan"));
		row(list, "B的女卡").findViewById(R.id.zan_btn01).performClick();
		settle();
		assertEquals(0, call(Config.GET_KA_URL, "kaid", b + "").getJSONObject("data").getInt("zan_count"));

		row(list, "B的女卡").findViewById(R.id.pinglun_btn01).performClick();
		Intent detail = next(home);
		assertEquals(KagetDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(b + "", detail.getStringExtra("kaid"));
		row(list, "B的女卡").findViewById(R.id.share_btn01).performClick();
		assertEquals(MyShareActivity.class.getName(), next(home).getComponent().getClassName());
		row(list, "B的女卡").findViewById(R.id.hp_sendmsg).performClick();
		assertEquals("小美", next(home).getStringExtra("username"));
		// Messaging from one's own card starts nothing and only shows a toast.
		row(list, "我的卡").findViewById(R.id.hp_sendmsg).performClick();
		assertNull(next(home));
		assertEquals("不能跟自己聊天...", ShadowToast.getTextOfLatestToast());

		// The title bar opens the filter popup. The same content view is clicked again after each
		// reopening.
		home.findViewById(R.id.titlelay).performClick();
		View pop = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
		pop.findViewById(R.id.selectgirl).performClick();
		settle();
		all = feed(list);
		// The girls filter keeps B's female card and hides C's male card.
		assertTrue(all, all.contains("B的女卡") && !all.contains("C的男卡"));
		home.findViewById(R.id.titlelay).performClick();
		pop.findViewById(R.id.selectall).performClick();
		settle();
		pullUp(pull);
		// After choosing all, a pull-up is needed before the older male card shows again.
		assertTrue(feed(list).contains("C的男卡"));
		home.findViewById(R.id.titlelay).performClick();
		pop.findViewById(R.id.selectcity).performClick();
		settle();
		pullUp(pull);
		all = feed(list);
		// Same-city drops C's card, whose author moved position before posting.
		assertTrue(all, all.contains("B的女卡") && !all.contains("C的男卡"));

		// The right icon finishes home and starts card creation. Leaving that screen starts home
		// again, and the new feed shows the extend row again.
		home.findViewById(R.id.iconright).performClick();
		assertTrue(home.isFinishing());
		CreateMakarActivity create = Robolectric.buildActivity(CreateMakarActivity.class, next(home)).setup().get();
		create.findViewById(R.id.iconleft).performClick();
		home = Robolectric.buildActivity(homepageActivity.class, next(create)).setup().get();
		settle();
		list = ((PullToRefreshListView) home.findViewById(R.id.homepage_listview)).getRefreshableView();
		assertNotNull("a new feed shows the extend row again", row(list, "加好友"));

		// The notice setting adds a row with the text and a "知道了" button. Clicking the button
		// removes the row and starts nothing. The finally block clears the setting so later tests
		// get no notice.
		server().setting("notice=周末系统维护");
		try {
			home = Robolectric.buildActivity(homepageActivity.class).setup().get();
			settle();
			list = ((PullToRefreshListView) home.findViewById(R.id.homepage_listview)).getRefreshableView();
			View notice = row(list, "周末系统维护");
			assertTrue(texts(notice).endsWith("周末系统维护|知道了|"));
			notice.findViewById(R.id.hpitem_footbtn).performClick();
			assertNull(row(list, "周末系统维护"));
			assertNull(next(home));
		} finally {
			server().setting("notice=");
		}
	}

	/**
	 * Reads a card's stored picture path from the server's get reply.
	 */
	static String pic(int kaid) throws Exception {
		return call(Config.GET_KA_URL, "kaid", kaid + "").getJSONObject("data").getString("pic");
	}

	/** A feed item as the feed's load makes it. */
	static Map<String, Object> card(String pic, String photo, String relfriends) {
		// Every other field is "0" so the adapter can bind the item. Only the card picture, the
		// head photo and the friends tag vary.
		Map<String, Object> m = new HashMap<String, Object>();
		for (String k : new String[] { "kaid", "kauserid", "piccontent", "placed1", "placed2", "zanshu", "pinglunshu", "name", "has_zan" })
			m.put(k, "0");
		m.put("meikapic", pic);
		m.put("photo", photo);
		m.put("relfriends", relfriends);
		return m;
	}

	@Test
	public void recycledCardShowsOnlyItsOwnItem() throws Exception {
		register("13922000001", "循环");
		String cached = pic(ka("旧卡", 2));
		homepageActivity home = Robolectric.buildActivity(homepageActivity.class).setup().get();
		settle();
		PullToRefreshListView pull = (PullToRefreshListView) home.findViewById(R.id.homepage_listview);
		ListView list = pull.getRefreshableView();
		View card = null;
		// Keeps the last laid-out child tagged with the adapter's Holder, that is, a card row
		// built by the adapter.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getTag() instanceof HomePitemAdapter.Holder) card = list.getChildAt(i);
		// The card is bound to an item whose pictures still load, then recycled for one whose pictures are cached.
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// Item 0 has freshly uploaded pictures and the tag "好友". Item 1 reuses the picture the
		// feed has already shown, with an empty tag.
		items.add(card(pic(ka("新卡", 1)), pic(ka("新头像", 1)), "好友"));
		items.add(card(cached, cached, ""));
		HomePitemAdapter adapter = new HomePitemAdapter(home, items, pull);
		// Binding position 0 and then position 1 into the same view mimics recycling. The
		// drawables captured after the second bind must still be in place after settle, and item
		// 0's tag must be cleared.
		adapter.getView(0, card, list);
		adapter.getView(1, card, list);
		ImageView meikapic = (ImageView) card.findViewById(R.id.hpitem_meikapic), photo = (ImageView) card.findViewById(R.id.hpitem_photo);
		Object shown = meikapic.getDrawable(), head = photo.getDrawable();
		settle();
		assertSame(shown, meikapic.getDrawable());
		assertSame(head, photo.getDrawable());
		assertEquals("", ((TextView) card.findViewById(R.id.hpitem_relfriends)).getText().toString());
	}
}
