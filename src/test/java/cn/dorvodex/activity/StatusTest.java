/*
 * Tests the status feed from end to end: composing with pictures, the feed list, the picture
 * viewer, likes, comments, deletions, the length limit, and failing requests. The static helpers
 * are shared with other tests. picture copies an app drawable to a new temp file, start checks an
 * intent's target and then builds it, longPressDelete picks delete from a row's dialog, befriend
 * makes two users friends, statusPictures posts pictures, and pullDown fakes a pull to refresh.
 * Most steps settle after a click, because server calls answer asynchronously.
 */
package cn.dorvodex.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorvodex.AppTestBase;
import cn.dorvodex.config.Config;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StatusTest extends AppTestBase {

	static String picture() throws Exception {
		File f = File.createTempFile("status", ".png");
		// Each call makes a separate file, so two picks of the same picture count as two images.
		Files.copy(Paths.get("src/main/res/drawable/head_pic.png"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f.getPath();
	}

	/**
	 * Fails fast when the intent opens another screen, then builds the screen and settles so its
	 * first load has answered.
	 */
	static <T extends android.app.Activity> T start(Intent intent, Class<T> cls) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return a;
	}

	/** Long-presses row position of a list as the framework does, and picks "删除" in the dialog. */
	static void longPressDelete(AdapterView<?> list, int position) {
		// Calls the listener directly, with a null row view; item 0 of the dialog that opens is
		// delete.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		settle();
	}

	static void befriend(String mobile, int other, String otherMobile) throws Exception {
		// The current user applies, the other user logs in and accepts with pass 1, and the first
		// user logs back in; after it the current user is unchanged.
		call(Config.SNS_FRIEND_APPLY_URL, "fuserid", other + "", "content", "");
		int me = Config.userid;
		login(otherMobile, null);
		call(Config.SNS_FRIEND_DONE_URL, "fuserid", me + "", "pass", "1");
		login(mobile, null);
	}

	@Test
	public void feedComposeCommentsAndViewer() throws Exception {
		int friend = register("13903000001", "好友");
		call(Config.STATUS_CREATE_URL, "content", "好友的动态", "position", "0x0");
		register("13903000002", "我");
		// Befriending puts the friend's earlier status into the second user's feed.
		befriend("13903000002", friend, "13903000001");

		StatusCreateActivity create = Robolectric.buildActivity(StatusCreateActivity.class).setup().get();
		((EditText) create.findViewById(R.id.et_sendmessage)).setText("两张图");
		// The photo button opens the image list; the album is then built directly with two temp
		// files and the picker's dataList.
		create.findViewById(R.id.photobtn).performClick();
		Intent picker = next(create);
		assertEquals(ImageListActivity.class.getName(), picker.getComponent().getClassName());
		ArrayList<String> files = new ArrayList<String>();
		files.add(picture());
		files.add(picture());
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, new Intent().putExtra("imagelist", files)
				.putExtra("dataList", picker.getStringArrayListExtra("dataList"))).setup().get();
		GridView albumGrid = (GridView) album.findViewById(R.id.album_grid);
		// Both pictures are selected and confirmed, and the album's result is handed back as the
		// result of the picker intent.
		albumGrid.performItemClick(null, 0, 0);
		albumGrid.performItemClick(null, 1, 1);
		album.findViewById(R.id.iconright).performClick();
		settle();
		shadowOf(create).receiveResult(picker, android.app.Activity.RESULT_OK, shadowOf(album).getResultIntent());
		settle();
		assertEquals(2, ((GridView) create.findViewById(R.id.photoGrid)).getAdapter().getCount());
		create.findViewById(R.id.iconright).performClick();
		Intent feedIntent = null;
		// Posting uploads in the background; this polls up to 100 settle rounds for the feed
		// intent.
		for (int i = 0; i < 100 && feedIntent == null; i++) {
			settle();
			feedIntent = next(create);
		}

		StatusInfoListActivity feed = start(feedIntent, StatusInfoListActivity.class);
		ListView list = ((PullToRefreshListView) feed.findViewById(R.id.msg_listview)).getRefreshableView();
		// Header and footer views are subtracted to count the two statuses; the new one comes
		// first, at child 1.
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		View mine = list.getChildAt(1), theirs = list.getChildAt(2);
		assertTrue(texts(mine).contains("两张图"));
		assertTrue(texts(theirs).contains("好友的动态"));
		GridView thumbs = (GridView) mine.findViewById(R.id.msgitem_gridView);
		assertEquals(2, thumbs.getChildCount());

		// Tapping the second thumbnail opens the viewer on page 1 of 2.
		thumbs.getChildAt(1).performClick();
		Intent viewerIntent = next(feed);
		StatusInfoListImageActivity viewer = start(viewerIntent, StatusInfoListImageActivity.class);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		// Liking the friend's status updates its count to 1 in place.
		theirs.findViewById(R.id.zanlay).performClick();
		settle();
		assertEquals("1", ((TextView) list.getChildAt(2).findViewById(R.id.msgitem_heartcount)).getText().toString());

		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent pingIntent = next(feed);
		StatusPinglunActivity ping = start(pingIntent, StatusPinglunActivity.class);
		assertTrue(texts(ping.findViewById(R.id.plLinearLayout)).contains("好友的动态"));
		((EditText) ping.findViewById(R.id.et_sendmessage)).setText("真好看");
		ping.findViewById(R.id.btn_send).performClick();
		settle();
		ListView pings = (ListView) ping.findViewById(R.id.pinglunList);
		// The sent comment appears in the list and in the reply count, and the server holds it as
		// well.
		assertEquals(1, pings.getAdapter().getCount());
		assertEquals("1", ((TextView) ping.findViewById(R.id.msgitem_replycount)).getText().toString());
		assertEquals(1, call(Config.STATUS_PING_LISTS_URL, "statusid", pingIntent.getIntExtra("statusid", 0) + "",
				"page", "1", "pagesize", "20").getJSONArray("data").length());
		// Deleting the comment clears it from the screen, the count and the server.
		longPressDelete(pings, 0);
		assertEquals(0, pings.getAdapter().getCount());
		assertEquals("0", ((TextView) ping.findViewById(R.id.msgitem_replycount)).getText().toString());
		assertEquals(0, call(Config.STATUS_PING_LISTS_URL, "statusid", pingIntent.getIntExtra("statusid", 0) + "",
				"page", "1", "pagesize", "20").getJSONArray("data").length());

		// Liking again on the detail screen undoes the like; the result passed back to the feed
		// sets the row's count to 0.
		ping.findViewById(R.id.zanlay).performClick();
		settle();
		ping.findViewById(R.id.iconleft).performClick();
		shadowOf(feed).receiveResult(pingIntent, android.app.Activity.RESULT_OK, shadowOf(ping).getResultIntent());
		settle();
		assertEquals("0", ((TextView) list.getChildAt(2).findViewById(R.id.msgitem_heartcount)).getText().toString());

		// Deleting the user's own status at row 1 leaves only the friend's status on the server
		// and removes it from the list.
		longPressDelete(list, 1);
		assertEquals(1, call(Config.STATUS_LISTS_URL, "own", "0", "page", "1", "pagesize", "20").getJSONArray("data").length());
		assertFalse(texts(list).contains("两张图"));
	}

	@Test
	public void composeRefusesEmptyAndKeeps140Characters() throws Exception {
		register("13903000003", "我");
		StatusCreateActivity create = Robolectric.buildActivity(StatusCreateActivity.class).setup().get();
		// Sending with no content opens AlertActivity instead of posting.
		create.findViewById(R.id.iconright).performClick();
		Intent alert = next(create);
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals("内容不能为空", alert.getStringExtra("msg"));

		EditText content = (EditText) create.findViewById(R.id.et_sendmessage);
		StringBuilder sb = new StringBuilder();
		// 140 characters fill the counter; inserting one more is refused, and both the text and
		// the counter stay as they were.
		for (int i = 0; i < 140; i++) sb.append('字');
		content.setText(sb);
		content.setSelection(140);
		assertEquals("140/140", ((TextView) create.findViewById(R.id.zishu)).getText().toString());
		content.getText().insert(140, "多");
		assertEquals(sb.toString(), content.getText().toString());
		assertEquals("140/140", ((TextView) create.findViewById(R.id.zishu)).getText().toString());
	}

	/** Posts a status with n pictures through the upload the app uses; returns their addresses. */
	static String[] statusPictures(int n) throws Exception {
		ArrayList<String> files = new ArrayList<String>();
		for (int i = 0; i < n; i++) files.add(picture());
		// Files go under the field "pic[]"; the server returns the addresses joined by "|", which
		// are split back into an array.
		int id = upload(files, "pic[]", Config.STATUS_CREATE_URL, new String[] { "content", "position" }, new String[] { n + "张图", "0x0" }).getInt("statusid");
		return call(Config.STATUS_GET_URL, "statusid", id + "").getJSONObject("data").getString("pic").split("\\|");
	}

	/** Pulls the list down from its top, as a finger does. */
	static void pullDown(PullToRefreshListView v) {
		// Starts a quarter of the way down, moves 30, 40 and 400 pixels, and lifts; the two-second
		// idle lets the refresh animation run.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 4f;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] ys = { y, y + 30, y + 40, y + 400, y + 400 };
		for (int i = 0; i < 5; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], x, ys[i], 0));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		settle();
	}

	@Test
	public void failedLoadsViewerPagesAndCommentAfterDetailError() throws Exception {
		int me = register("13922000002", "看图");
		String[] pics = statusPictures(3);
		// Page 2 is not attached to the pager while page 0 shows and its picture arrives.
		StatusInfoListImageActivity viewer = Robolectric.buildActivity(StatusInfoListImageActivity.class,
				new Intent().putExtra("pics", pics).putExtra("tnpics", pics).putExtra("itemId", 0)).setup().get();
		settle();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
		assertNull(pager.findViewWithTag(pics[2]));
		pager.setCurrentItem(2);
		settle();
		// Once page 2 is attached, its picture loads into a bitmap.
		assertNotNull(((BitmapDrawable) ((ImageView) pager.findViewWithTag(pics[2])).getDrawable()).getBitmap());

		StatusInfoListActivity feed = Robolectric.buildActivity(StatusInfoListActivity.class).setup().get();
		settle();
		PullToRefreshListView pull = (PullToRefreshListView) feed.findViewById(R.id.msg_listview);
		// The server fails the feed request: the pull shows the network toast and keeps the old
		// rows, and the alert view stays hidden.
		server().setting("fail=status/lists");
		pullDown(pull);
		assertTrue(ShadowToast.showedToast("找不到网络了"));
		assertTrue(texts(pull).contains("3张图"));
		assertEquals(View.GONE, feed.findViewById(R.id.alert).getVisibility());

		// The status is not there yet when its screen asks for it, and is there when the comment is sent.
		int next = call(Config.STATUS_CREATE_URL, "content", "先有的", "position", "0x0").getJSONObject("data").getInt("statusid") + 1;
		// next is one past the newest id, so the screen asks for a status that the server does not
		// have yet.
		StatusPinglunActivity ping = Robolectric.buildActivity(StatusPinglunActivity.class,
				new Intent().putExtra("statusid", next).putExtra("statususerid", me)).setup().get();
		settle();
		assertTrue(ShadowToast.showedToast("内容不存在或已删除"));
		// The next post takes exactly that id, so the comment sent afterwards succeeds.
		assertEquals(next, call(Config.STATUS_CREATE_URL, "content", "后有的", "position", "0x0").getJSONObject("data").getInt("statusid"));
		((EditText) ping.findViewById(R.id.et_sendmessage)).setText("第一条");
		ping.findViewById(R.id.btn_send).performClick();
		settle();
		assertEquals(1, ((ListView) ping.findViewById(R.id.pinglunList)).getAdapter().getCount());

		// Toasts are cleared so the earlier network toast cannot satisfy the check below; a failed
		// comment list must show it again.
		ShadowToast.reset();
		server().setting("fail=status/ping_lists");
		Robolectric.buildActivity(StatusPinglunActivity.class, new Intent().putExtra("statusid", next).putExtra("statususerid", me)).setup();
		settle();
		assertTrue(ShadowToast.showedToast("找不到网络了"));
	}
}
