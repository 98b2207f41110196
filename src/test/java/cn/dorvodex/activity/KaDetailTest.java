/*
 * Tests the card detail screen. open starts it with the card id, the owner id and backflg as
 * string extras; send types a comment, clicks send and returns what next yields; count reads the
 * shown comment count. The tests cover the 50-character comment limit, that only a comment's own
 * author gets the delete menu, that a failed load or delete leaves things unchanged, that
 * MykaAdapter clears an earlier tag on reuse, a visitor liking, messaging, sharing and reporting,
 * and the owner editing and deleting from the feed.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorvodex.AppTestBase;
import cn.dorvodex.adapter.MykaAdapter;
import cn.dorvodex.config.Config;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.ApiServer;

import static cn.dorvodex.activity.HomeFeedTest.feed;
import static cn.dorvodex.activity.HomeFeedTest.ka;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class KaDetailTest extends AppTestBase {

	private static KagetDetailActivity open(int kaid, int kauserid) {
		Intent it = new Intent().putExtra("kaid", kaid + "").putExtra("kauserid", kauserid + "").putExtra("backflg", "0");
		KagetDetailActivity a = Robolectric.buildActivity(KagetDetailActivity.class, it).setup().get();
		settle();
		return a;
	}

	private static Intent send(KagetDetailActivity a, String text) {
		((EditText) a.findViewById(R.id.et_sendmessage)).setText(text);
		a.findViewById(R.id.btn_send).performClick();
		settle();
		// After a rejected input this is the AlertActivity carrying the message. After an accepted
		// comment it is null.
		return next(a);
	}

	private static String count(Activity a) {
		return ((TextView) a.findViewById(R.id.kadetail_pinglunshu)).getText().toString();
	}

	@Test
	public void commentsKeepTheLimitAndOnlyTheAuthorDeletes() throws Exception {
		int owner = register("13902000011", "卡主");
		int kaid = ka("海边的日落", 2);
		// The owner comments through the API before the visitor opens the card, so the list starts
		// with one comment by the owner.
		call(Config.KA_PING_URL, "kauserid", owner + "", "kaid", kaid + "", "content", "卡主的话");
		register("13902000012", "路人");
		KagetDetailActivity a = open(kaid, owner);
		String all = texts(a.findViewById(R.id.kadetailinfo)) + texts(a.findViewById(R.id.kadetail_listview));
		assertTrue(all, all.contains("卡主|") && all.contains("海边的日落|广东 深圳|0|") && all.contains("卡主的话"));

		// 51 characters and empty text are both rejected, while exactly 50 is accepted, so the
		// limit includes 50.
		assertEquals("内容不能超过50个字", send(a, StringUtils.repeat("好", 51)).getStringExtra("msg"));
		assertEquals("内容不能为空", send(a, "").getStringExtra("msg"));
		String fifty = StringUtils.repeat("美", 50);
		assertNull(send(a, fifty));
		ListView pings = (ListView) a.findViewById(R.id.kadetail_listview);
		// The accepted comment goes on top with its author and "刚刚". The count becomes 2 on screen
		// and on the server.
		assertEquals("2", count(a));
		String top = texts(pings.getAdapter().getView(0, null, pings));
		assertTrue(top, top.startsWith("路人|刚刚|" + fifty));
		assertEquals(2, call(Config.GET_KA_URL, "kaid", kaid + "").getJSONObject("data").getInt("ping_count"));

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// A long press on position 1, the owner's comment, opens no dialog. Position 0, the
		// visitor's own comment, opens a menu whose first item asks for confirmation. A RESULT_OK
		// reply then deletes the comment, and the count falls to 1 on both sides.
		pings.getOnItemLongClickListener().onItemLongClick(pings, null, 1, 1);
		assertSame("no menu on another's comment", before, ShadowAlertDialog.getLatestAlertDialog());
		pings.getOnItemLongClickListener().onItemLongClick(pings, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent confirm = next(a);
		assertEquals("确定要删除美卡的评论吗？", confirm.getStringExtra("msg"));
		shadowOf(a).receiveResult(confirm, Activity.RESULT_OK, new Intent());
		settle();
		assertEquals("评论已删除", ShadowToast.getTextOfLatestToast());
		assertEquals("1", count(a));
		assertEquals(1, pings.getAdapter().getCount());
		assertEquals(1, call(Config.GET_KA_URL, "kaid", kaid + "").getJSONObject("data").getInt("ping_count"));
	}

	@Test
	public void failedLoadOrDeleteChangesNothing() throws Exception {
		int owner = register("13921000011", "卡主");
		int kaid = ka("没加载的卡", 2);
		register("13921000012", "访客");
		// With the card load failing, neither the message button nor sending a comment starts
		// anything. The reopened screen still shows a count of 1.
		server().setting("fail=ka/get");
		KagetDetailActivity a = open(kaid, owner);
		a.findViewById(R.id.sendmsg).performClick();
		assertNull(next(a));
		assertNull(send(a, "先评论"));
		a = open(kaid, owner);
		ListView pings = (ListView) a.findViewById(R.id.kadetail_listview);
		assertEquals("1", count(a));
		for (int i = 0; i < 2; i++) {
			// Pass 0 fails the delete call and must keep the comment and the count "1" with the
			// network toast. Pass 1 succeeds and must leave "0" and an empty list.
			if (i == 0) server().setting("fail=ka/ping_cancel");
			pings.getOnItemLongClickListener().onItemLongClick(pings, null, 0, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			shadowOf(a).receiveResult(next(a), Activity.RESULT_OK, new Intent());
			// Only on pass 1, polls the server up to 100 times, 20 ms apart, until the deletion
			// shows there.
			for (int t = 0; t < 100 && i == 1 && call(Config.GET_KA_URL, "kaid", kaid + "").getJSONObject("data").getInt("ping_count") > 0; t++) Thread.sleep(20);
			Thread.sleep(300);
			pings.layout(0, 0, 480, 800 - i); // the list lays out again before the task's result reaches the UI thread
			settle();
			assertEquals(i == 0 ? "找不到网络了" : "评论已删除", ShadowToast.getTextOfLatestToast());
			// Evaluates as (1 - i) + "", giving "1" on pass 0 and "0" on pass 1.
			assertEquals(1 - i + "", count(a));
			assertEquals(1 - i, pings.getAdapter().getCount());
		}
	}

	@Test
	public void myCardsRowDropsTheEarlierTag() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (String tag : new String[] { "好友", "" }) {
			Map<String, Object> m = new HashMap<String, Object>();
			// Every field is blank except has_zan "0" and tag. The first row's tag is "好友" and the
			// second row's is empty.
			for (String k : "kaid kauserid meikapic piccontent placed1 placed2 zanshu pinglunshu photo name".split(" ")) m.put(k, "");
			m.put("has_zan", "0");
			m.put("tag", tag);
			rows.add(m);
		}
		MykaAdapter adapter = new MykaAdapter(a, rows, new PullToRefreshListView(a));
		View row = adapter.getView(0, null, null);
		assertEquals("好友", ((TextView) row.findViewById(R.id.hpitem_relfriends)).getText().toString());
		// Reusing row 0's view for row 1 must clear the "好友" left behind.
		assertEquals("", ((TextView) adapter.getView(1, row, null).findViewById(R.id.hpitem_relfriends)).getText().toString());
	}

	@Test
	public void visitorLikesMessagesSharesAndReports() throws Exception {
		int owner = register("13902000021", "卡主");
		int kaid = ka("山里的花", 1);
		register("13902000022", "访客");
		KagetDetailActivity a = open(kaid, owner);
		// The visitor's message button carries the owner's id as userId.
		a.findViewById(R.id.sendmsg).performClick();
		assertEquals(owner + "", next(a).getStringExtra("userId"));
		a.findViewById(R.id.kadetail_share_btn01).performClick();
		Intent share = next(a);
		assertEquals(MyShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(kaid + "", share.getStringExtra("kaid"));

		// The like toggles the shown count to 1 and then back to 0, and the server agrees each
		// time.
		a.findViewById(R.id.kadetail_zan_btn01).performClick();
		settle();
		assertEquals("1", ((TextView) a.findViewById(R.id.kadetail_zanshu)).getText().toString());
		assertEquals(1, call(Config.GET_KA_URL, "kaid", kaid + "").getJSONObject("data").getInt("has_zan"));
		a.findViewById(R.id.kadetail_zan_btn01).performClick();
		settle();
		assertEquals("0", ((TextView) a.findViewById(R.id.kadetail_zanshu)).getText().toString());
		assertEquals(0, call(Config.GET_KA_URL, "kaid", kaid + "").getJSONObject("data").getInt("zan_count"));

		a.findViewById(R.id.iconright).performClick();
		View menu = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		// For a visitor the menu hides delete and edit. Reporting through option jubao3 shows a
		// toast and finishes the screen.
		assertEquals(View.GONE, menu.findViewById(R.id.kadetail_edit_del).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.kadetail_edit_bianji).getVisibility());
		menu.findViewById(R.id.kadetail_edit_jubao).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.jubao3).performClick();
		settle();
		assertEquals("美卡举报成功", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void ownerEditsOrDeletesFromTheFeed() throws Exception {
		int owner = register("13902000031", "卡主");
		int kaid = ka("要删的卡", 2);
		KagetDetailActivity a = open(kaid, owner);
		a.findViewById(R.id.sendmsg).performClick();
		// The owner cannot chat with themselves. Edit opens UpdateKaActivity with kaid and kuserid
		// and finishes this screen.
		assertEquals("不能跟自己聊天...", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.iconright).performClick();
		shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.kadetail_edit_bianji).performClick();
		Intent edit = next(a);
		assertEquals(UpdateKaActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(kaid + "", edit.getStringExtra("kaid"));
		assertEquals(owner + "", edit.getStringExtra("kuserid"));
		assertTrue(a.isFinishing());

		homepageActivity home = Robolectric.buildActivity(homepageActivity.class).setup().get();
		settle();
		ListView list = ((PullToRefreshListView) home.findViewById(R.id.homepage_listview)).getRefreshableView();
		assertTrue(feed(list).startsWith("卡主|要删的卡|"));
		// Clicking list position 1 opens the top card, 要删的卡, whose intent is kept so it can be
		// answered below.
		list.performItemClick(null, 1, 1);
		Intent open = next(home);
		a = Robolectric.buildActivity(KagetDetailActivity.class, open).setup().get();
		settle();
		a.findViewById(R.id.iconright).performClick();
		shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.kadetail_edit_del).performClick();
		// Confirming the delete sets RESULT_OK, and the server then reports NO_OBJECT for the
		// card.
		shadowOf(a).receiveResult(next(a), Activity.RESULT_OK, new Intent());
		settle();
		assertEquals("美卡已删除", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(ApiServer.NO_OBJECT, call(Config.GET_KA_URL, "kaid", kaid + "").getString("status"));
		// Passing that result back to home drops the card from the feed without another load.
		shadowOf(home).receiveResult(open, Activity.RESULT_OK, new Intent());
		assertFalse(feed(list).contains("要删的卡"));
	}
}
