/*
 * Checks the current user's card list and notice list against data made on the test server. The
 * setup order matters: a first user makes a card, a second user makes a card and a status, the
 * first user logs back in to like and comment on both, and the second user then logs in again. The
 * screens therefore show only the second user's card and four notices. ka posts a card through the
 * same multipart upload the app uses, with a picture from StatusTest.picture.
 */
package cn.dorvodex.activity;

import android.content.Intent;
import android.widget.ListView;

import cn.dorvodex.AppTestBase;
import cn.dorvodex.config.Config;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import static org.junit.Assert.*;

public class MyTest extends AppTestBase {

	/** Makes a card as the current user with the upload the app uses; returns its kaid. */
	static int ka(String content) throws Exception {
		// The six field names pair with the six values by index; only content changes between
		// calls.
		return upload(Collections.singletonList(StatusTest.picture()), "pic", Config.KA_CREATE_URL,
				new String[] { "content", "addr_level1", "addr_level1_name", "addr_level2", "addr_level2_name", "gender" },
				new String[] { content, "5", "广东", "502", "深圳", "2" }).getInt("kaid");
	}

	@Test
	public void myCardsAndNoticesRouting() throws Exception {
		register("13903100001", "路人");
		ka("别人的卡");
		int me = register("13903100002", "我");
		int kaid = ka("我的卡");
		int statusid = call(Config.STATUS_CREATE_URL, "content", "我的动态", "position", "0x0").getJSONObject("data").getInt("statusid");
		// The likes and comments below are made by the first user, so each becomes a notice for
		// the second user.
		login("13903100001", null);
		call(Config.KA_ZAN_URL, "kaid", kaid + "", "kauserid", me + "");
		call(Config.KA_PING_URL, "kaid", kaid + "", "kauserid", me + "", "content", "卡的评论");
		call(Config.STATUS_ZAN_URL, "statusid", statusid + "", "statususerid", me + "");
		call(Config.STATUS_PING_URL, "statusid", statusid + "", "statususerid", me + "", "content", "动态的评论");
		login("13903100002", null);

		MyKaActivity my = Robolectric.buildActivity(MyKaActivity.class).setup().get();
		settle();
		ListView cards = ((PullToRefreshListView) my.findViewById(R.id.myka_listview)).getRefreshableView();
		String shown = texts(cards);
		assertTrue(shown, shown.contains("我的卡"));
		// The other user's card must be absent, so the list is filtered to its owner.
		assertFalse(shown.contains("别人的卡"));
		// Child 1 is the card row; its comment button opens the card's detail with kaid as a
		// string extra, and only one intent is started.
		cards.getChildAt(1).findViewById(R.id.pinglun_btn01).performClick();
		Intent detail = next(my);
		assertEquals(KagetDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(kaid + "", detail.getStringExtra("kaid"));
		assertNull(next(my));

		MyNoticeActivity notices = Robolectric.buildActivity(MyNoticeActivity.class).setup().get();
		settle();
		ListView list = (ListView) notices.findViewById(R.id.noticelist);
		// Four notices: one like and one comment on each of the status and the card.
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(texts(list).contains("动态的评论"));
		// The first two rows lead to the status screen with an int statusid, the last two to the
		// card detail with a string kaid.
		String[] screens = { StatusPinglunActivity.class.getName(), StatusPinglunActivity.class.getName(),
				KagetDetailActivity.class.getName(), KagetDetailActivity.class.getName() };
		for (int i = 0; i < 4; i++) {
			list.performItemClick(list.getChildAt(i), i, i);
			Intent it = next(notices);
			assertEquals(screens[i], it.getComponent().getClassName());
			if (i < 2) assertEquals(statusid, it.getIntExtra("statusid", 0));
			else assertEquals(kaid + "", it.getStringExtra("kaid"));
		}
		// Reopening the first notice and starting its screen shows the comment made earlier.
		list.performItemClick(list.getChildAt(0), 0, 0);
		StatusPinglunActivity status = StatusTest.start(next(notices), StatusPinglunActivity.class);
		assertTrue(texts(status.findViewById(R.id.plLinearLayout)).contains("动态的评论"));
	}
}
