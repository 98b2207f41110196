/*
 * Covers the friend screens: friend list actions, incoming requests, friends of friends, number
 * search, phone contacts and menu routing. It also checks how each friend adapter handles avatar
 * loading on a reused row. Relationships are set up over the server API with login and call, then
 * the screens are driven with Robolectric. Results are checked through toasts, list rows and later
 * API reads. row lays a list out so its children exist; confirmAdd answers the request dialog;
 * confirm runs an AlertActivity started for a result and hands its OK back to the caller. Server
 * failures are switched on with server().setting just before the step that must fail.
 */
package cn.dorvodex.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.graphics.drawable.BitmapDrawable;

import org.robolectric.RuntimeEnvironment;

import cn.dorvodex.AppTestBase;
import cn.dorvodex.adapter.FriendAdapter;
import cn.dorvodex.adapter.FriendNewAdapter;
import cn.dorvodex.adapter.FriendOfFriendAdapter;
import cn.dorvodex.adapter.FriendSearchAdapter;
import cn.dorvodex.bean.ContactInfo;
import cn.dorvodex.bean.Friend;
import cn.dorvodex.config.Config;
import cn.dorvodex.image.ImageFileCache;
import cn.dorvodex.util.Md5;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FriendsTest extends AppTestBase {

	private static void befriend(String a, String b) throws Exception {
		// Applications go in both directions, b's first and then a's, each sent while logged in as
		// the sender. The session ends logged in as a, and the callers rely on that.
		login(b, null);
		call(Config.SNS_FRIEND_APPLY_URL, "mobile", a, "fuserid", "0", "content", "hi");
		login(a, null);
		call(Config.SNS_FRIEND_APPLY_URL, "mobile", b, "fuserid", "0", "content", "hi");
	}

	private static String friends(int type) throws Exception {
		// Returns type 1, page 1 with up to 20 rows, as JSON text, so tests can search it for
		// names or flags.
		return call(Config.SNS_FRIEND_LISTS_URL, "type", "" + type, "page", "1", "pagesize", "20").getJSONArray("data").toString();
	}

	/** The row of list item i (after headers), laid out. */
	private static View row(ListView lv, int i) {
		// ListView creates children only on layout, so every call measures and lays it out at
		// 1080x1920.
		lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 1080, 1920);
		// The child index adds the header count and subtracts the first visible position. With
		// headers present, i = -1 therefore gives the last header row.
		return lv.getChildAt(lv.getHeaderViewsCount() + i - lv.getFirstVisiblePosition());
	}

	/** Types the request text into the friend_add_dialog and taps its OK button. */
	private static void confirmAdd(String text) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.add_content)).setText(text);
		d.findViewById(R.id.queding).performClick();
		settle();
	}

	private static void longPress(ListView lv, int i) {
		int pos = lv.getHeaderViewsCount() + i;
		// The listener is called directly with the adapter position including headers, as the list
		// itself would pass it.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, i), pos, pos);
	}

	/** Opens the AlertActivity that a started for the given request, taps its OK and hands a the result. */
	static Intent confirm(Activity a, int request) {
		// Taking the next started-for-result activity removes it from the queue, so each confirm
		// consumes one request.
		org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AlertActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(request, r.requestCode);
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, r.intent).setup().get();
		alert.findViewById(R.id.alert_ok).performClick();
		assertTrue(alert.isFinishing());
		// The alert's result code and returned data are delivered to a under the request that
		// started it.
		shadowOf(a).receiveResult(r.intent, shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());
		settle();
		// The alert's intent is returned so callers can check extras such as its ok label.
		return r.intent;
	}

	@Test
	public void friendListBlocksUnblocksDeletesAndOpensChat() throws Exception {
		// 小北 registers first, so its id b can be checked against the chat intent. 小安 registers
		// last and befriends both others, which leaves 小安 logged in for the list screen.
		int b = register("15904040002", "小北");
		register("15904040003", "小丙");
		register("15904040001", "小安");
		befriend("15904040001", "15904040003");
		befriend("15904040001", "15904040002");
		FriendListActivity act = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		settle();
		ListView lv = act.<com.handmark.pulltorefresh.library.PullToRefreshListView>findViewById(R.id.friendlist).getRefreshableView();
		// The failure message prints the first two rows to show what the list held.
		assertTrue(texts(row(lv, 0)) + texts(row(lv, 1)), texts(lv).contains("小北|") && texts(lv).contains("小丙|"));

		lv.performItemClick(row(lv, 0), lv.getHeaderViewsCount(), 0);
		Intent chat = next(act);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(String.valueOf(b), chat.getStringExtra("userId"));

		longPress(lv, 0);
		// Menu item 1 blocks after an alert with request 98; item 0 deletes after one with request
		// 99.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		confirm(act, 98);
		assertEquals("已屏蔽", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(row(lv, 0)).contains("已屏蔽"));
		// The black flag may come back as a string or a number, so both JSON forms are accepted.
		assertTrue(friends(1).contains("\"black\":\"1\"") || friends(1).contains("\"black\":1"));

		longPress(lv, 0);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// On a blocked row, the same menu position offers unblocking, and it acts without a
		// confirmation alert.
		assertEquals("取消拉黑", menu.getListView().getAdapter().getItem(1));
		shadowOf(menu).clickOnItem(1);
		settle();
		assertEquals("已取消屏蔽", ShadowToast.getTextOfLatestToast());
		assertFalse(texts(row(lv, 0)).contains("已屏蔽"));

		longPress(lv, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		confirm(act, 99);
		assertEquals("已删除", ShadowToast.getTextOfLatestToast());
		assertFalse(texts(lv).contains("小北"));
		assertFalse(friends(1).contains("小北"));
		assertTrue(friends(1).contains("小丙"));
	}

	@Test
	public void requestsAreAcceptedOrIgnored() throws Exception {
		register("15904040011", "甲");
		register("15904040012", "乙");
		register("15904040013", "丙");
		login("15904040012", null);
		call(Config.SNS_FRIEND_APPLY_URL, "mobile", "15904040011", "fuserid", "0", "content", "我是乙");
		login("15904040013", null);
		call(Config.SNS_FRIEND_APPLY_URL, "mobile", "15904040011", "fuserid", "0", "content", "我是丙");
		login("15904040011", null);
		FriendNewListActivity act = Robolectric.buildActivity(FriendNewListActivity.class).setup().get();
		settle();
		ListView lv = act.<com.handmark.pulltorefresh.library.PullToRefreshListView>findViewById(R.id.friendlist).getRefreshableView();
		// 丙 applied last and is listed first. Accepting removes that row, which moves 乙 to the
		// top.
		assertTrue(texts(row(lv, 0)).startsWith("丙|我是丙"));
		row(lv, 0).findViewById(R.id.pass).performClick();
		settle();
		assertEquals("已接受", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(row(lv, 0)).startsWith("乙|"));
		row(lv, 0).findViewById(R.id.unpass).performClick();
		settle();
		assertEquals("已忽略", ShadowToast.getTextOfLatestToast());
		// Once both requests are handled, only headers and footers remain in the adapter count.
		assertEquals(0, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
		assertTrue(friends(1).contains("丙") && !friends(1).contains("乙"));
	}

	@Test
	public void friendOfFriendIsAsked() throws Exception {
		register("15904040021", "阿一");
		register("15904040022", "阿二");
		register("15904040023", "阿三");
		befriend("15904040021", "15904040022");
		befriend("15904040022", "15904040023");
		login("15904040021", null);
		FriendOfFriendActivity act = Robolectric.buildActivity(FriendOfFriendActivity.class).setup().get();
		settle();
		ListView lv = act.<com.handmark.pulltorefresh.library.PullToRefreshListView>findViewById(R.id.friendlist).getRefreshableView();
		// 阿三 is reached through 阿二, and the row names both.
		assertTrue(texts(row(lv, 0)), texts(row(lv, 0)).contains("阿三|") && texts(row(lv, 0)).contains("阿二"));
		row(lv, 0).findViewById(R.id.user_add).performClick();
		confirmAdd("认识一下");
		assertEquals("已发送请求", ShadowToast.getTextOfLatestToast());
		// A sent request closes the dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		login("15904040023", null);
		assertTrue(call(Config.SNS_FRIEND_APPLY_LISTS_URL, "page", "1", "pagesize", "20").toString().contains("认识一下"));
	}

	@Test
	public void menusRouteToTheirScreens() throws Exception {
		register("15904040031", "菜单");
		FriendListActivity list = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		list.findViewById(R.id.iconright).performClick();
		assertEquals(FriendMenuActivity.class.getName(), next(list).getComponent().getClassName());
		ListView lv = list.<com.handmark.pulltorefresh.library.PullToRefreshListView>findViewById(R.id.friendlist).getRefreshableView();
		// Laying the list out creates the header views that hold openNewFriend and openFriends.
		row(lv, 0);
		lv.findViewById(R.id.openNewFriend).performClick();
		assertEquals(FriendNewListActivity.class.getName(), next(list).getComponent().getClassName());
		lv.findViewById(R.id.openFriends).performClick();
		assertEquals(FriendOfFriendActivity.class.getName(), next(list).getComponent().getClassName());

		FriendMenuActivity menu = Robolectric.buildActivity(FriendMenuActivity.class).setup().get();
		int[] ids = { R.id.openTelAdd, R.id.openContactsAdd, R.id.openWeiXinAdd };
		Class<?>[] to = { FriendSearchActivity.class, FriendContactsActivity.class, FriendShareActivity.class };
		// Each menu button is paired by index with the screen it must start.
		for (int i = 0; i < ids.length; i++) {
			menu.findViewById(ids[i]).performClick();
			assertEquals(to[i].getName(), next(menu).getComponent().getClassName());
		}
		FriendShareActivity share = Robolectric.buildActivity(FriendShareActivity.class).setup().get();
		share.findViewById(R.id.weixin).performClick();
		assertEquals("微信分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
	}

	@Test
	public void searchAddsARegisteredNumberAndInvitesAnUnknownOne() throws Exception {
		register("15904040042", "搜到");
		register("15904040041", "搜索者");
		FriendSearchActivity act = Robolectric.buildActivity(FriendSearchActivity.class).setup().get();
		EditText tel = act.findViewById(R.id.tel_number);
		shadowOf(act).setCurrentFocus(tel);
		tel.setText("17004040049");
		act.findViewById(R.id.btn_search).performClick();
		// The 170 prefix fails the number rule that userNumberRule checks.
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		tel.setText("15904040049");
		act.findViewById(R.id.btn_search).performClick();
		settle();
		// A valid number with no account opens an alert whose OK label is 邀请. Confirming it starts
		// an SMS intent for a result, addressed to that number.
		assertEquals("邀请", confirm(act, 99).getStringExtra("ok"));
		Intent sms = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:15904040049", sms.getDataString());
		// RESULT_OK from the SMS screen produces the 已邀请 toast.
		shadowOf(act).receiveResult(sms, Activity.RESULT_OK, null);
		assertEquals("已邀请", ShadowToast.getTextOfLatestToast());

		tel.setText("15904040042");
		act.findViewById(R.id.btn_search).performClick();
		settle();
		ListView lv = act.findViewById(R.id.friend_list);
		assertTrue(texts(row(lv, 0)).contains("搜到|"));
		row(lv, 0).findViewById(R.id.snstype).performClick();
		confirmAdd("加我");
		assertEquals("申请已发送", ShadowToast.getTextOfLatestToast());
		// Once the application is sent, the found user leaves the result list.
		assertEquals(0, lv.getCount());
		login("15904040042", null);
		assertTrue(call(Config.SNS_FRIEND_APPLY_LISTS_URL, "page", "1", "pagesize", "20").toString().contains("搜索者"));
	}

	@Test
	public void contactsAskARegisteredNumberAndInviteAnUnregisteredOne() throws Exception {
		register("15904040052", "通讯录里的");
		register("15904040051", "我自己");
		MatrixCursor rows = new MatrixCursor(new String[] { "display_name", "data1" });
		// The first number carries +86, spaces and dashes but must still match the registered
		// 15904040052; the second number has no account.
		rows.addRow(new Object[] { "老王", "+86 159-0404-0052" });
		rows.addRow(new Object[] { "老李", "15904040059" });
		// Every query to the contacts authority returns these two rows.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		// READ_CONTACTS is granted up front, so the screen can read contacts as soon as it starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		FriendContactsActivity act = Robolectric.buildActivity(FriendContactsActivity.class).setup().get();
		settle();
		ListView lv = act.findViewById(R.id.contacts_list);
		assertEquals("老王|添加|", texts(row(lv, 0)));
		assertEquals("老李|邀请|", texts(row(lv, 1)));

		row(lv, 1).findViewById(R.id.status).performClick();
		Intent sms = next(act);
		assertEquals("smsto:15904040059", sms.getDataString());
		// Inviting starts an SMS intent and relabels the row in place.
		assertEquals("老李|已邀请|", texts(row(lv, 1)));

		row(lv, 0).findViewById(R.id.status).performClick();
		confirmAdd("老王好");
		assertEquals("申请已发送", ShadowToast.getTextOfLatestToast());
		login("15904040052", null);
		FriendNewListActivity other = Robolectric.buildActivity(FriendNewListActivity.class).setup().get();
		settle();
		ListView nl = other.<com.handmark.pulltorefresh.library.PullToRefreshListView>findViewById(R.id.friendlist).getRefreshableView();
		// The request arrives in the other user's new-friend list with the typed text.
		assertTrue(texts(row(nl, 0)).startsWith("我自己|老王好"));
	}

	@Test
	public void friendListSkipsHeadersAndReportsFailedRequests() throws Exception {
		register("13920001002", "待删");
		register("13920001001", "删除者");
		befriend("13920001001", "13920001002");
		FriendListActivity act = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		settle();
		ListView lv = act.<com.handmark.pulltorefresh.library.PullToRefreshListView>findViewById(R.id.friendlist).getRefreshableView();
		lv.performItemClick(row(lv, -1), 1, 1);
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, -1), 1, 1);
		// Clicking and long-pressing header position 1 start nothing.
		assertNull(next(act));

		server().setting("fail=sns/friend_black");
		longPress(lv, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		confirm(act, 98);
		// With the block endpoint failing, the network toast shows and the row stays unblocked;
		// the delete failure below likewise keeps the row.
		assertEquals("找不到网络了", ShadowToast.getTextOfLatestToast());
		assertFalse(texts(row(lv, 0)).contains("已屏蔽"));
		server().setting("fail=sns/friend_del");
		longPress(lv, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		confirm(act, 99);
		assertEquals("找不到网络了", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(row(lv, 0)).contains("待删|"));

		// The row is tapped after the server deleted the friend, before the task's result is handled.
		longPress(lv, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent ask = shadowOf(act).getNextStartedActivityForResult().intent;
		// The confirmation result is delivered by hand with the alert's extras echoed back.
		// Because nothing is settled, the delete task's result is still pending.
		shadowOf(act).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtras(ask));
		// Waits up to 2 s for the server to drop the friend, then 200 ms more, before tapping the
		// row at child 2.
		for (int i = 0; i < 100 && friends(1).contains("待删"); i++) Thread.sleep(20);
		Thread.sleep(200);
		lv.performItemClick(lv.getChildAt(2), 2, 0);
		// The tap still opens a screen for the row that is being deleted, and settling afterwards
		// removes it.
		assertNotNull(next(act));
		settle();
		assertEquals("已删除", ShadowToast.getTextOfLatestToast());
		assertFalse(texts(lv).contains("待删"));
	}

	@Test
	public void quickRequestChoicesAndALaterFailureKeepTheirRows() throws Exception {
		register("13920002001", "收");
		for (String m : new String[] { "13920002002", "13920002003", "13920002004" }) {
			// Each applicant is registered and then applies right away, so the application is sent
			// as that new user.
			register(m, "申" + m.substring(10));
			call(Config.SNS_FRIEND_APPLY_URL, "mobile", "13920002001", "fuserid", "0", "content", "hi");
		}
		login("13920002001", null);
		FriendNewListActivity act = Robolectric.buildActivity(FriendNewListActivity.class).setup().get();
		settle();
		ListView lv = act.<com.handmark.pulltorefresh.library.PullToRefreshListView>findViewById(R.id.friendlist).getRefreshableView();
		// The first two characters of a row hold the applicant's name: for example, 13920002004
		// gives 申 plus its substring from index 10, which is 4.
		String first = texts(row(lv, 0)).substring(0, 2), second = texts(row(lv, 1)).substring(0, 2);
		// A task still running keeps both choices waiting in the queue, as on a busy phone.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				try { Thread.sleep(300); } catch (InterruptedException e) { }
				return null;
			}
		}.execute();
		// Both clicks land while that task occupies AsyncTask's default serial executor, so the
		// two requests queue and run one after the other.
		row(lv, 0).findViewById(R.id.pass).performClick();
		row(lv, 1).findViewById(R.id.unpass).performClick();
		settle();
		// Only the accepted applicant becomes a friend, and one request row is left.
		assertTrue(friends(1).contains(first) && !friends(1).contains(second));
		assertEquals(1, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());

		String last = texts(row(lv, 0));
		server().setting("fail=sns/friend_done");
		row(lv, 0).findViewById(R.id.unpass).performClick();
		settle();
		assertEquals("接受出现问题", ShadowToast.getTextOfLatestToast());
		// With the done endpoint failing, ignoring shows an error toast and leaves the row text
		// unchanged.
		assertEquals(last, texts(row(lv, 0)));
	}

	@Test
	public void aFailedApplicationAfterASentOneIsNotShownAsSent() throws Exception {
		register("13920003002", "先加");
		register("13920003003", "后加");
		register("13920003001", "申请人");
		FriendSearchActivity act = Robolectric.buildActivity(FriendSearchActivity.class).setup().get();
		EditText tel = act.findViewById(R.id.tel_number);
		shadowOf(act).setCurrentFocus(tel);
		ListView lv = act.findViewById(R.id.friend_list);
		for (String m : new String[] { "13920003002", "13920003003" }) {
			tel.setText(m);
			act.findViewById(R.id.btn_search).performClick();
			settle();
			// The failure is switched on only for the second number, after its search has already
			// succeeded, so only that application fails.
			if (m.endsWith("3")) server().setting("fail=sns/friend_apply");
			row(lv, 0).findViewById(R.id.snstype).performClick();
			confirmAdd("加我");
		}
		assertNotEquals("申请已发送", ShadowToast.getTextOfLatestToast());
		// The failed application keeps its result row and gives no success toast.
		assertEquals(1, lv.getCount());

		register("13920004002", "朋友");
		register("13920004003", "朋友的朋友甲");
		register("13920004004", "朋友的朋友乙");
		register("13920004001", "我");
		befriend("13920004001", "13920004002");
		befriend("13920004002", "13920004003");
		befriend("13920004002", "13920004004");
		login("13920004001", null);
		FriendOfFriendActivity fof = Robolectric.buildActivity(FriendOfFriendActivity.class).setup().get();
		settle();
		ListView fl = fof.<com.handmark.pulltorefresh.library.PullToRefreshListView>findViewById(R.id.friendlist).getRefreshableView();
		row(fl, 0).findViewById(R.id.user_add).performClick();
		confirmAdd("你好");
		assertEquals("已发送请求", ShadowToast.getTextOfLatestToast());
		server().setting("fail=sns/friend_apply");
		row(fl, 1).findViewById(R.id.user_add).performClick();
		confirmAdd("你好");
		assertNotEquals("已发送请求", ShadowToast.getTextOfLatestToast());
		// The second friend-of-friend application fails, so its dialog stays open.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void aRecycledRowKeepsItsCachedAvatarWhenAnEarlierLoadEnds() throws Exception {
		String cached = Config.SERVER_URL + "pic/cached.jpg";
		new File(Config.ALBUM_PATH).mkdirs();
		// An image stored in the album folder under the MD5 of its URL is found without the
		// network. It is 20 pixels wide, which tells it apart from the 30-pixel slow image.
		Files.write(new File(Config.ALBUM_PATH, Md5.getMD5Str(cached)).toPath(), SplashWelcomeTest.png(20, 20));
		for (int i = 0; i < 4; i++) {
			// A 30x30 image is registered to get a fetchable pic id, and the start-picture list is
			// then cleared.
			String slow = Config.SERVER_URL + "pic/" + server().addStartPic(1, SplashWelcomeTest.png(30, 30), "2099-12-31 23:59:59") + ".jpg";
			server().clearStartPics();
			FriendMenuActivity a = Robolectric.buildActivity(FriendMenuActivity.class).setup().get();
			PullToRefreshListView ptr = new PullToRefreshListView(a);
			ListView lv = ptr.getRefreshableView();
			List list = new ArrayList();
			// i selects the adapter: 0 friends, 1 friends of friends, 2 new requests, 3 search.
			// Search takes ContactInfo rows and the plain ListView.
			BaseAdapter ad = i == 0 ? new FriendAdapter(a, list, ptr) : i == 1 ? new FriendOfFriendAdapter(a, list, ptr)
					: i == 2 ? new FriendNewAdapter(a, list, ptr) : new FriendSearchAdapter(a, list, lv);
			lv.setAdapter(ad);
			View row = null;
			// The same row binds the slow URL first and then the cached one, so the slow load is
			// still running when the row is reused.
			for (String pic : new String[] { slow, cached }) {
				Friend f = new Friend();
				ContactInfo c = new ContactInfo();
				f.setPic(pic);
				c.setPic(pic);
				c.setSnstype("0");
				list.clear();
				list.add(i == 3 ? c : f);
				ad.notifyDataSetChanged();
				row = row(lv, 0);
			}
			// Waits up to 2 s for the slow image to reach the file cache, so its load has ended
			// before the check.
			for (int t = 0; t < 100 && new ImageFileCache().getImageFile(slow) == null; t++) Thread.sleep(20);
			settle();
			ImageView pic = row.findViewById(R.id.userpic);
			// The row must still show the 20-pixel cached avatar, not the 30-pixel image that
			// finished later.
			assertEquals("adapter " + i, 20, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
		}
	}

	@Test
	public void userNumberRule() {
		// Eleven characters starting 13, 15 or 18 pass, even when the rest are not digits.
		for (String ok : new String[] { "13800000000", "15900000000", "18600000000", "13abcdefghi" })
			assertTrue(ok, FriendSearchActivity.IsUserNumber(ok));
		// The 170 prefix, 10 or 12 digits and the empty string all fail.
		for (String bad : new String[] { "17000000000", "1380000000", "138000000001", "" })
			assertFalse(bad, FriendSearchActivity.IsUserNumber(bad));
	}
}
